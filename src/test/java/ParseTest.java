import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The parsers of the applets against replies given byte for byte by a server on 127.0.0.2:80
public class ParseTest implements Runnable {

	ServerSocket server;
	Thread thread = new Thread(this);
	/**
	 * Written by the test thread and read by the server thread, hence volatile; a new value
	 * applies from the next connection on.
	 */
	volatile byte[] reply;
	AppletPage page;
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2"));
		thread.start();
		// The bare first argument becomes the codebase, so the applets' URLs point at this server.
		page = new AppletPage(new String[] { "http://127.0.0.2/" });
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(stdout);
		// Closing the socket makes accept() throw, which ends run(); join() waits for that, so the
		// next test can bind the port.
		server.close();
		thread.join();
	}

	public void run() {
		try {
			while (true) {
				// The socket is closed after the reply, so the client sees end of stream right
				// after the last byte.
				try (Socket sock = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
					while (in.readLine().length() > 0) ;
					sock.getOutputStream().write(reply);
				}
			}
		}
		catch (Exception e) {
		}
	}

	void reply(String text) {
		// Builds only a status line and an empty header block; no Content-Type is sent.
		reply = ("HTTP/1.0 200 OK\r\n\r\n" + text).getBytes();
	}

	/**
	 * Stores value little-endian in b[at..at+3], as the info block needs: 513 = 0x201 gives 01 02
	 * 00 00.
	 */
	static void put(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (value >> (8 * i));
	}

	@Test
	public void vineconReadsFramesAndTheirInfoBlocks() throws Exception {
		// SOI, a COM marker with length 32, 32 info bytes, then "ab" and EOI: 42 bytes in all.
		byte[] first = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe, 0, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 'a', 'b', (byte) 0xff, (byte) 0xd9 };
		// Cloned before the puts, so the second frame's info block stays all zero apart from its
		// id.
		byte[] second = first.clone();
		// The offsets are 6 plus the block's own: UTC at 4, error at 12, status at 16, connection
		// id at 20, camera id at 24, server error at 28.
		put(first, 6 + 4, 1766500000);
		put(first, 6 + 12, 100);
		put(first, 6 + 16, 1);
		put(first, 6 + 20, 513);
		put(first, 6 + 24, 3);
		put(first, 6 + 28, 7);
		put(second, 6 + 20, 0x80000001); // a negative id keeps the last one
		// The third frame's COM length is 33, and a fourth image starts after its EOI but never
		// ends.
		byte[] third = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xfe, 0, 33, 9, 'c', (byte) 0xff, (byte) 0xd9, (byte) 0xff, (byte) 0xd8, 'd' };
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// One boundary, then the frames back to back with no part headers between them.
		stream.write("HTTP/1.0 200 OK\r\n\r\n--0000000000000000\r\n".getBytes());
		stream.write(first);
		stream.write(second);
		stream.write(third);
		reply = stream.toByteArray();
		Vinecon con = new Vinecon("http://127.0.0.2/cgi-bin/vinesp.cgi?camera=x", "x", false, true, false);
		assertTrue(con.isConnected());
		byte[] buf = new byte[1024];
		assertEquals(6, con.getImage(buf)); // SOI, "ab", EOI: the comment segment is cut out
		assertEquals("ffd86162ffd9", String.format("%02x%02x%02x%02x%02x%02x", buf[0], buf[1], buf[2], buf[3], buf[4], buf[5]));
		assertEquals("1766500000 100 1 513 3 7", con.GetUTC() + " " + con.GetError() + " " + con.GetStatus() + " " + con.getConID() + " "
				+ con.GetCameraId() + " " + con.GetErrorIgd());
		// The second frame resets error, status and server error to 0, but UTC, connection id and
		// camera id keep their earlier values.
		assertEquals(6, con.getImage(buf));
		assertEquals("1766500000 0 0 513 3 0", con.GetUTC() + " " + con.GetError() + " " + con.GetStatus() + " " + con.getConID() + " "
				+ con.GetCameraId() + " " + con.GetErrorIgd());
		assertEquals(10, con.getImage(buf)); // length 33: no info block, the segment stays whole
		assertEquals(new String(third, 0, 10, "ISO-8859-1"), new String(buf, 0, 10, "ISO-8859-1"));
		assertEquals(0, con.GetError());
		assertEquals(-1, con.getImage(buf)); // the stream ends inside the image
	}

	@Test
	public void vineconReadsTheContentTypeAndLeavesTheFrame() throws Exception {
		// ISO-8859-1 turns each of these chars into a single byte, giving real JPEG markers.
		reply = "HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\n\r\n\u00ff\u00d8ab\u00ff\u00d9".getBytes("ISO-8859-1");
		Vinecon con = new Vinecon("http://127.0.0.2/cgi-bin/vinesp.cgi?camera=x", "x", false, true, false);
		assertEquals("image/jpeg", con.getContentType());
		// Reading the Content-Type must not consume the frame that follows the headers.
		assertEquals(6, con.getImage(new byte[1024]));
		reply = "HTTP/1.0 200 OK\r\n".getBytes(); // the stream ends inside the headers
		con = new Vinecon("http://127.0.0.2/cgi-bin/vinesp.cgi?camera=x", "x", false, true, false);
		assertEquals("content-error", con.getContentType());
	}

	@Test
	public void videoRetriesAStreamThatEndsBeforeAFrame() throws Exception {
		reply("");
		vineview view = new vineview();
		page.add(view, 352, 288);
		page.start();
		// The empty body ends the stream before any frame. The view must reach ERROR, and its
		// thread must still be alive a second later.
		PageTest.waitFor(() -> view.state == vineview.ERROR);
		Thread.sleep(1000);
		assertTrue(view.mythread.isAlive());
		// This page was started, so its applet and frame are shut here; tearDown only closes the
		// server.
		view.stop();
		page.frame.dispose();
	}

	vinecam chooser() {
		vineview view = new vineview();
		// The chooser's selected item is expected to be this strCameraCon, System 1: Cam?02.
		view.strAlias = "alias_none";
		view.strCameraCon = "System 1: Cam?02";
		vinecam cam = new vinecam();
		cam.setStub(page);
		// Both applets go in the page's list, which getApplets() hands to the chooser.
		page.applets.add(view);
		page.applets.add(cam);
		cam.init();
		cam.stop(); // no reload of its own
		return cam;
	}

	@Test
	public void chooserListNeedsOkAndEof() throws Exception {
		vinecam cam = chooser();
		// Lines: ok, a count, a connection id, the selected camera, then one line per camera; this
		// reply has no eof.
		reply("ok\n3 cameras\n7\nSystem 1: Cam?02 00000002\nSystem 1: Cam?01 00000001\nSystem 1: Cam?02 00000002\n");
		// Without eof the result is false, yet the entries already read stay and the list counts
		// as valid.
		assertFalse(cam.GetCamList());
		assertTrue(cam.bCamListValid && cam.btnConfig.isEnabled());
		assertEquals("System 1: Cam?02", cam.CamChooser.getSelectedItem());
		// This index and the count of 1 below fit entries taken only from the lines after the
		// selected one.
		assertEquals("00000002", cam.CamIdList.getItem(1));
		reply("ok\n1 cameras\n7\nnot available 00000000\nSystem 2: Cam?03 00000003\neof\n");
		assertTrue(cam.GetCamList());
		assertEquals(1, cam.CamChooser.getItemCount());
		// The second line of an error reply is appended to the message shown in the chooser, and
		// Config is disabled.
		reply("error\nno connection\n");
		assertFalse(cam.GetCamList());
		assertFalse(cam.bCamListValid || cam.btnConfig.isEnabled());
		assertEquals("Error: Couldn't get camera list! no connection", cam.CamChooser.getSelectedItem());
		// A status other than 200 is shown as the status line itself.
		reply = "HTTP/1.0 404 Not Found\r\n\r\n".getBytes();
		assertFalse(cam.GetCamList());
		assertEquals("Error: HTTP/1.0 404 Not Found", cam.CamChooser.getSelectedItem());
		reply("ok\n0 cameras\n7\nnot available 00000000\neof\n");
		assertTrue(cam.GetCamList());
		assertEquals("No cameras available!", cam.CamChooser.getSelectedItem());
		reply("ok\n1 cameras\n7\nnot available 00000000\nCam\nSystem 2: Cam?03 00000003\neof\n"); // a line too short for an id
		assertTrue(cam.GetCamList());
		assertEquals("System 2: Cam?03", cam.CamChooser.getItem(0));
		reply = "HTTP/1.0 200 OK\r\n".getBytes(); // the stream ends inside the headers
		// Headers cut short give the plain message, and the start button stays enabled.
		assertFalse(cam.GetCamList());
		assertEquals("Error: Couldn't get camera list!", cam.CamChooser.getSelectedItem());
		assertTrue(cam.btnStart.isEnabled());
	}

	@Test
	public void cameraListCallsBackUpToEofOrTheEnd() throws Exception {
		vineview view = new vineview();
		view.setStub(page);
		// A blank line does not end the list, so both cameras are called back and then EOL; with
		// no eof the result is false.
		reply("ok\nSystem 1: Cam?01 00000001\n\nSystem 2: Cam?03 00000003\n");
		assertFalse(view.GetCameraList("cams"));
		// Lines after eof are ignored and the result is true.
		reply("ok\nSystem 1: Cam?02 00000002\neof\nSystem 2: Cam?03 00000003\n");
		assertTrue(view.GetCameraList("cams"));
		// An error reply calls back only EOL.
		reply("error\n");
		assertFalse(view.GetCameraList("cams"));
		assertEquals("JS cams[System 1: Cam?01]\nJS cams[System 2: Cam?03]\nJS cams[EOL]\nJS cams[System 1: Cam?02]\nJS cams[EOL]\nJS cams[EOL]\n",
				out.toString());
	}

	@Test
	public void settingsReadNothingFromAnErrorReply() throws Exception {
		// Both windows are built directly with their CGI URL and never shown.
		vinecfg cfg = new vinecfg("cfg", "http://127.0.0.2/cgi-bin/vinecfg.cgi");
		vinecfg0 quality = new vinecfg0("quality", "http://127.0.0.2/cgi-bin/vinecfg.cgi");
		// The lines are OK, full name, station id, camera id, quality, fps, brightness, contrast
		// and saturation, in that order.
		reply("OK\nGarden: Gate\n2\n00000004\n35\n12\n60\n40\n30\n");
		cfg.SetValues("Garden: Gate");
		quality.SetValues("Garden: Gate");
		assertEquals("Gate Garden 2 00000004 35 12 60 40 30", cfg.tfCamName.getText() + " " + cfg.tfStatName.getText() + " " + cfg.strStatId + " "
				+ cfg.strCamId + " " + cfg.barQual.getValue() + " " + cfg.barFps.getValue() + " " + cfg.barBri.getValue() + " " + cfg.barCon.getValue() + " " + cfg.barSat.getValue());
		// Quality 35 shows as level 4.
		assertEquals("Garden: Quality 4", quality.lblStation.getText());
		reply("error\nno such camera\n");
		// GetCameraValues returns true even for an error reply, and the fields keep the values
		// read before.
		assertTrue(cfg.GetCameraValues("Yard: Gate"));
		assertTrue(quality.GetCameraValues("Yard: Gate"));
		assertEquals("Gate 2 60", cfg.tfCamName.getText() + " " + cfg.strStatId + " " + cfg.barBri.getValue());
		// Instead of new values, vinecfg0 shows "Reading .." and keeps its bar at 4.
		assertEquals("Reading ..", quality.lblStation.getText());
		assertEquals(4, quality.bar.getValue());
		reply = "HTTP/1.0 200 OK\r\n".getBytes(); // the stream ends inside the headers
		// Headers cut short, and an empty body after them, return true as well.
		assertTrue(cfg.GetCameraValues("Yard: Gate"));
		reply("");
		assertTrue(cfg.GetCameraValues("Yard: Gate"));
		reply("OK\nGate\n2\n00000004\n15\n12\n60\n40\n30\n"); // a short name without a station
		// Without a colon the whole name takes the station's place in the label; quality 15 shows
		// as level 2.
		quality.SetValues("Gate");
		assertEquals("Gate: Quality 2", quality.lblStation.getText());
	}
}
