/*
 * Drives vinecam and vineview applets on AppletPage frames against a VideoServer on localhost,
 * checking what a user or page script sees. Each test builds its pages through page() or view(),
 * so tearDown can stop their applets and dispose their frames before the current server is closed
 * and standard output restored. Standard output is captured because the page-script callbacks show
 * up there as lines "JS name[args]". Work done on the applets' own threads is awaited with
 * waitFor. Button presses and page-script calls run on the test thread, so their effects can be
 * asserted right after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Choice;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The jobs, run as a user runs them: the applets on the page stand-in against the server stand-in
public class PageTest {

	/**
	 * Replaced by tests that need a login or a dropped connection; tearDown closes whichever
	 * instance is current.
	 */
	VideoServer server;
	/**
	 * Every page built by page(), so tearDown can reach its applets and frame even when a test
	 * fails.
	 */
	List<AppletPage> pages = new ArrayList<>();
	/**
	 * Receives standard output for the whole test, with autoflush set in setUp, so a callback line
	 * is visible as soon as it is printed.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream stdout = System.out;

	@Before
	public void setUp() throws Exception {
		// Built with no user and password, so streams need no login unless a test replaces the
		// server.
		server = new VideoServer("localhost", null, null);
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void tearDown() throws Exception {
		// Applets are stopped before the server goes away, and each frame is then disposed.
		for (AppletPage page : pages) {
			for (Applet applet : page.applets)
				applet.stop();
			page.frame.dispose();
		}
		// close() also joins the accept thread, so the next test's server can bind port 80 again.
		server.close();
		System.setOut(stdout);
	}

	AppletPage page(String... args) throws Exception {
		AppletPage page = new AppletPage(args);
		pages.add(page);
		return page;
	}

	/**
	 * Builds one 352 × 288 vineview on a page of its own and starts it; the arguments become the
	 * page's codebase and params.
	 */
	vineview view(String... args) throws Exception {
		AppletPage page = page(args);
		vineview view = new vineview();
		page.add(view, 352, 288);
		page.start();
		return view;
	}

	/**
	 * Polls every 100 ms, at most 300 times (about 30 s), then asserts the condition, so a state
	 * that is never reached fails the test instead of hanging it.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * dispatchEvent runs the button's listeners on the calling thread, so what they change can be
	 * asserted on the next line.
	 */
	static void press(Button button) {
		button.dispatchEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
	}

	/**
	 * Returns the server's record of the view's current stream, or null while there is none:
	 * VideoServer removes a stream when it ends.
	 */
	VideoServer.Stream stream(vineview view) {
		return server.streams.get(view.GetConId());
	}

	@Test
	public void liveViewShowsFramesAndReconnectsAfterTheServerDrops() throws Exception {
		vineview view = view("alias=cam1");
		// GetUTC() above 0 shows that a frame's info block has been parsed, not just that the
		// server registered the stream.
		waitFor(() -> stream(view) != null && view.vinecon.GetUTC() > 0);
		assertEquals("System 1: Cam?01", stream(view).camera.fullName());
		// Closing drops the open stream socket; the view must then connect to a new server on the
		// same address without help from the test.
		server.close();
		server = new VideoServer("localhost", null, null);
		waitFor(() -> stream(view) != null);
	}

	@Test
	public void chooserListsShortNamesAndSwitchesTheVideoOfItsAlias() throws Exception {
		// camera_name=short makes the chooser list names without the station; with
		// ReconnectOnCamSel=0 the connection id must survive a camera change.
		AppletPage page = page("camera_name=short", "ReconnectOnCamSel=0");
		vinecam cam = new vinecam();
		vineview view = new vineview();
		page.add(cam, 352, 30);
		page.add(view, 352, 288);
		page.start();
		waitFor(() -> cam.bCamListValid && stream(view) != null);
		Choice choice = cam.CamChooser;
		assertEquals("Cam?01 Cam?02 Cam?03", choice.getItem(0) + " " + choice.getItem(1) + " " + choice.getItem(2));
		long conid = view.GetConId();
		// select() fires no ItemEvent, so the event that a user's choice would cause is dispatched
		// by hand.
		choice.select("Cam?03");
		choice.dispatchEvent(new ItemEvent(choice, ItemEvent.ITEM_STATE_CHANGED, "Cam?03", ItemEvent.SELECTED));
		assertEquals("Cam?03", view.GetCamName());
		// The same connection id means the switch changed the running stream instead of opening a
		// new one.
		assertEquals(conid, view.GetConId());
		assertEquals("System 2: Cam?03", stream(view).camera.fullName()); // sent by setcam
	}

	vinecam chooser(String settings) throws Exception {
		// vinecfg_cgi names the settings CGI, and settings decides what Config opens: "all" fills
		// cam.window with a vinecfg, and "quality" fills cam.window_quality with a vinecfg0, as
		// the casts below expect.
		AppletPage page = page("vinecfg_cgi=cgi-bin/vinecfg.cgi", "settings=" + settings);
		vinecam cam = new vinecam();
		page.add(cam, 352, 30);
		page.add(new vineview(), 352, 288);
		page.start();
		waitFor(() -> cam.bCamListValid);
		// Config is enabled only while the list is valid (see ParseTest), hence the wait before it
		// is pressed.
		press(cam.btnConfig);
		return cam;
	}

	@Test
	public void settingsWindowReadsAndWritesCameraAndStation() throws Exception {
		vinecfg cfg = (vinecfg) chooser("all").window;
		assertTrue(cfg.isShowing());
		// These are VideoServer's starting values for station 1 and Cam?01: quality 25, fps 5,
		// brightness 50, contrast 45, saturation 50.
		assertEquals("Cam?01 System 1 25 5 50 45 50", cfg.tfCamName.getText() + " " + cfg.tfStatName.getText() + " "
				+ cfg.barQual.getValue() + " " + cfg.barFps.getValue() + " " + cfg.barBri.getValue() + " " + cfg.barCon.getValue() + " " + cfg.barSat.getValue());
		// The server's Camera object is checked directly, so each assert shows what setparam
		// stored.
		VideoServer.Camera camera = server.find("System 1: Cam?01");
		cfg.barBri.setValue(70);
		press(cfg.btnBri);
		cfg.barSat.setValue(20);
		press(cfg.btnSat);
		assertEquals(70, camera.bri);
		assertEquals(20, camera.sat);
		// Default brings back 50, 45 and 50, the numbers the server starts with.
		press(cfg.btnDefault);
		assertEquals("50 45 50", camera.bri + " " + camera.con + " " + camera.sat);
		cfg.barQual.setValue(40);
		press(cfg.btnQual);
		cfg.barFps.setValue(10);
		press(cfg.btnFps);
		// The station is renamed before the camera, so the full name read back below begins with
		// Garden.
		cfg.tfStatName.setText("Garden");
		press(cfg.btnStatName);
		cfg.tfCamName.setText("Front door cam");
		press(cfg.btnCamName);
		assertEquals("Front do", cfg.tfCamName.getText()); // 14 characters less the station's 6
		// Reading back by the new full name checks that the server stored both names and the
		// quality and fps set above.
		cfg.SetValues("Garden: Front do");
		assertEquals("Front do Garden 40 10", cfg.tfCamName.getText() + " " + cfg.tfStatName.getText() + " " + cfg.barQual.getValue() + " " + cfg.barFps.getValue());
	}

	@Test
	public void qualityWindowSetsTheQualityAndFollowsTheReply() throws Exception {
		vinecfg0 cfg = (vinecfg0) chooser("quality").window_quality;
		assertTrue(cfg.isShowing());
		// Level 3 shows the server's quality 25. The pairs asserted here and in ParseTest (15→2,
		// 25→3, 35→4, 45→5) fit quality = 10 × level − 5, so level 5 is stored as 45.
		assertEquals("System 1: Quality 3", cfg.lblStation.getText());
		cfg.bar.setValue(5);
		press(cfg.btnSet);
		assertEquals(45, server.find("System 1: Cam?01").station.qual);
		assertEquals("System 1: Quality 5", cfg.lblStation.getText());
	}

	@Test
	public void loginRetriesWithTheUserAndHandsItToTheOtherApplets() throws Exception {
		server.close();
		// From here on, a stream without usr=admin and pwd=secret gets one frame carrying error 4.
		server = new VideoServer("localhost", "admin", "secret");
		AppletPage page = page("alias=one");
		vineview first = new vineview(), second = new vineview();
		page.add(first, 352, 288);
		page.add(second, 352, 288);
		page.start();
		// The second view gets its alias only after start(). Either view may be the one showing
		// the login, so the test takes whichever does.
		second.strAlias = "two";
		waitFor(() -> first.window.isShowing() || second.window.isShowing());
		NamePass login = (NamePass) (first.window.isShowing() ? first.window : second.window);
		login.tfname.setText("admin");
		login.tfpass.setText("wrong");
		// A wrong password must bring the login back instead of ending the attempts.
		press(login.okb);
		waitFor(() -> first.window.isShowing() || second.window.isShowing());
		NamePass again = (NamePass) (first.window.isShowing() ? first.window : second.window);
		again.tfname.setText("admin");
		again.tfpass.setText("secret");
		press(again.okb);
		// One correct login must be enough for both views to get a stream.
		waitFor(() -> stream(first) != null && stream(second) != null);
	}

	@Test
	public void cancelledLoginStopsTrying() throws Exception {
		server.close();
		server = new VideoServer("localhost", "admin", "secret");
		vineview view = view();
		waitFor(() -> view.window.isShowing());
		// After cb is pressed, the view must settle in ACCESS_DENIED2 and still be there 1.5 s
		// later with the dialog hidden.
		press(((NamePass) view.window).cb);
		waitFor(() -> view.state == vineview.ACCESS_DENIED2);
		Thread.sleep(1500);
		assertEquals(vineview.ACCESS_DENIED2, view.state);
		assertFalse(view.window.isShowing());
	}

	@Test
	public void pageScriptPlaysRecordedVideo() throws Exception {
		vineview view = view("revision=true");
		AppletPage page = pages.get(0);
		// A time 1000 s back lies inside the day that VideoServer records, so frames are played
		// instead of the stream ending.
		long time = System.currentTimeMillis() / 1000 - 1000;
		// call() splits at the first blank only, so the blank in the camera name survives; the
		// rest splits at commas into camera, start time and 60.
		page.call(view, "Search System 1: Cam?01," + time + ",60");
		// In mode 0 the server adds signum(0) × step = 0 per frame, so the frame time stays at
		// time.
		waitFor(() -> view.GetFrameTime() == time);
		assertEquals(time, page.call(view, "GetFrameTime"));
		assertEquals(0, page.call(view, "GetMode"));
		page.call(view, "SetStep 5");
		// With step 5 and mode 1 the server adds 5 s per frame, so every frame time is time plus a
		// multiple of 5.
		page.call(view, "SetMode 1");
		waitFor(() -> view.GetFrameTime() >= time + 10);
		assertEquals(0, (view.GetFrameTime() - time) % 5);
		assertEquals(5, page.call(view, "GetStep"));
		assertEquals(stream(view).id, page.call(view, "GetConId"));
		// A Search while a recording plays must move to Cam?03 and to 500 s earlier; this is
		// awaited, not asserted at once.
		page.call(view, "Search System 2: Cam?03," + (time - 500) + ",60"); // while playing
		waitFor(() -> stream(view) != null && stream(view).camera.name.equals("Cam?03") && view.GetFrameTime() == time - 500);
		page.call(view, "StopRevision");
		waitFor(() -> view.state == vineview.START);
	}

	@Test
	public void cameraListReachesThePageScript() throws Exception {
		vineview view = view();
		// The camera is removed before the list is requested, so the callback gets two full names
		// and then EOL; true means the list ended with eof.
		server.cameras.remove(server.find("Cam?02"));
		assertEquals(true, pages.get(0).call(view, "GetCameraList listcam"));
		assertTrue(out.toString().contains("JS listcam[System 1: Cam?01]\nJS listcam[System 2: Cam?03]\nJS listcam[EOL]\n"));
	}

	@Test
	public void callbacksReachThePageScript() throws Exception {
		vineview view = view("revision=true", "init_callback=oninit", "alias=cam1");
		AppletPage page = pages.get(0);
		page.call(view, "SetCallback onframe");
		page.call(view, "SetFrameTimeCB ontime");
		page.call(view, "SetErrorCB onerror");
		// A start only 10 s back makes frames arrive at once, so ontime gets called.
		page.call(view, "Search System 1: Cam?01," + (System.currentTimeMillis() / 1000 - 10) + ",60");
		waitFor(() -> out.toString().contains("JS ontime[Time "));
		// The server knows no camera by this name and answers with one frame carrying error 2,
		// which reaches onerror.
		page.call(view, "Search Nowhere,0,60");
		waitFor(() -> out.toString().contains("JS onerror[2, "));
		String js = out.toString();
		assertTrue(js.contains("JS oninit[cam1, Vineview V 1.01.08, vineview["));
		assertTrue(js.contains("JS onframe[vineview["));
		// An onframe call carries 0 and the id the server handed out last; the Nowhere stream got
		// no id, because VideoServer numbers only streams it actually plays.
		assertTrue(js.contains("], 0, " + server.lastId + ", "));
	}

	@Test
	public void errorStatesShowInTheApplet() throws Exception {
		vineview removed = view();
		waitFor(() -> stream(removed) != null);
		// Removing the camera ends its stream with error 3. The view then retries, and the new
		// stream finds no such camera, which gives error 2.
		server.cameras.remove(server.find("Cam?01"));
		waitFor(() -> removed.state == vineview.ERROR2 && removed.vinecon.GetError() == 3);
		waitFor(() -> removed.state == vineview.ERROR2 && removed.vinecon.GetError() == 2); // on the retry

		vineview ended = view("revision=true");
		// A start 100 s in the future is past the recordings, so the server sends error 100 with
		// server error 7 and closes; the view ends DISCONNECTED.
		pages.get(1).call(ended, "Search System 1: Cam?02," + (System.currentTimeMillis() / 1000 + 100) + ",60");
		waitFor(() -> ended.state == vineview.DISCONNECTED && ended.vinecon.GetErrorIgd() == 7);

		server.close();
		server = new VideoServer("localhost", "admin", "secret");
		// With ShowDialogs=0 the denied login must leave the dialog hidden and the view in
		// ACCESS_DENIED2 with error 4.
		vineview denied = view("ShowDialogs=0");
		pages.get(2).call(denied, "refresh");
		waitFor(() -> denied.state == vineview.ACCESS_DENIED2 && denied.vinecon.GetError() == 4);
		assertFalse(denied.window.isShowing());

		vineview noserver = view("http://127.0.0.3/");
		waitFor(() -> noserver.vinecon != null && !noserver.vinecon.isConnected());
		assertEquals(vineview.START, noserver.state);
	}
}
