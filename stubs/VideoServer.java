// Stands in for the video server that serves the applets' page: that server commands cameras, so it
// is not rebuilt here. This plain HTTP/1.0 server keeps a few cameras in memory and answers the
// CGIs that the applets call (vinesp, vinecam, vinecfg, vinelist) from them; any other path is a
// file of the class path (error.jpg). It always binds port 80 (run it as root).
// Usage: java -cp target/classes VideoServer [host [user password]]
// A line "remove <camera name>" on standard input removes that camera.
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class VideoServer implements Runnable {

	static class Station {
		String id, name;
		int qual = 25, fps = 5;

		Station(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	static class Camera {
		String id, name;
		Station station;
		int bri = 50, con = 45, sat = 50;

		Camera(String id, String name, Station station) {
			this.id = id;
			this.name = name;
			this.station = station;
		}

		String fullName() {
			return station.name + ": " + name;
		}
	}

	// One frame stream of vinesp.cgi; revision streams play recorded time
	static class Stream {
		long id;
		String name;
		Camera camera;
		boolean revision;
		long time;
		int mode, step;
	}

	final List<Camera> cameras = new CopyOnWriteArrayList<>();
	final Map<Long, Stream> streams = new ConcurrentHashMap<>();
	final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	final long recorded = System.currentTimeMillis() / 1000 - 86400; // recordings reach a day back
	final String user, password;
	final ServerSocket server;
	final Thread thread = new Thread(this);
	long lastId;

	public VideoServer(String host, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		Station one = new Station("1", "System 1"), two = new Station("2", "System 2");
		cameras.add(new Camera("00000001", "Cam?01", one));
		cameras.add(new Camera("00000002", "Cam?02", one));
		cameras.add(new Camera("00000003", "Cam?03", two));
		server = new ServerSocket(80, 50, InetAddress.getByName(host));
		thread.start();
	}

	public static void main(String[] args) throws IOException {
		VideoServer server = new VideoServer(args.length > 0 ? args[0] : "localhost",
				args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
		System.out.println("Video server stand-in on " + server.server.getInetAddress() + ":80");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.startsWith("remove "))
				server.cameras.remove(server.find(line.substring(7)));
		}
	}

	// Closes the server and every open connection; the port is free once accept() has returned
	public void close() throws IOException, InterruptedException {
		server.close();
		for (Socket sock : sockets)
			sock.close();
		thread.join();
	}

	public void run() {
		try {
			while (true) {
				Socket sock = server.accept();
				new Thread(() -> serve(sock)).start();
			}
		}
		catch (IOException e) {
		}
	}

	// A camera by its full name, its name or its id
	Camera find(String name) {
		for (Camera c : cameras) {
			if (c.fullName().equals(name) || c.name.equals(name) || c.id.equals(name))
				return c;
		}
		return null;
	}

	void serve(Socket sock) {
		sockets.add(sock);
		try (sock) {
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
			String path = in.readLine().split(" ")[1];
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) ;
			Map<String, String> p = new HashMap<>();
			int q = path.indexOf('?');
			if (q >= 0) {
				for (String pair : path.substring(q + 1).split("&")) {
					int e = pair.indexOf('=');
					if (e > 0)
						p.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
				}
				path = path.substring(0, q);
			}
			OutputStream out = sock.getOutputStream();
			switch (path) {
				case "/cgi-bin/vinesp.cgi":
					stream(p, out);
					break;
				case "/cgi-bin/vinecam.cgi":
					reply(out, vinecam(p));
					break;
				case "/cgi-bin/vinecfg.cgi":
					reply(out, vinecfg(p));
					break;
				case "/cgi-bin/vinelist.cgi":
					reply(out, "list_complete".equals(p.get("cmd")) ? "ok\n" + list(true) + "eof\n" : "error\n");
					break;
				default:
					InputStream file = getClass().getResourceAsStream(path);
					if (file == null) {
						out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
					}
					else {
						out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
						file.transferTo(out);
					}
			}
		}
		catch (IOException | RuntimeException | InterruptedException e) {
		}
		sockets.remove(sock);
	}

	void reply(OutputStream out, String body) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n" + body).getBytes("UTF-8"));
	}

	// A camera's line: name, a blank and the 8-character id
	String line(Camera c, boolean large) {
		return (large ? c.fullName() : c.name) + " " + c.id + "\n";
	}

	String list(boolean large) {
		String list = "";
		for (Camera c : cameras)
			list += line(c, large);
		return list;
	}

	String vinecam(Map<String, String> p) {
		String cmd = p.get("cmd");
		Stream s = streams.get(Long.valueOf(p.getOrDefault("conid", "0")));
		if ("getcamlist".equals(cmd) || "getlargecamlist".equals(cmd)) {
			boolean large = cmd.equals("getlargecamlist");
			String selected = s == null ? "not available 00000000\n" : line(s.camera, large);
			return "ok\n" + cameras.size() + " cameras\n" + p.get("conid") + "\n" + selected + list(large) + "eof\n";
		}
		Camera c = find(p.get("camera"));
		if (("setcam".equals(cmd) || "setlargecam".equals(cmd)) && s != null && c != null) {
			s.camera = c;
			return "ok\n";
		}
		return "error\n";
	}

	String vinecfg(Map<String, String> p) {
		if ("getparam".equals(p.get("cmd"))) {
			Camera c = find(p.get("statcam"));
			if (c == null)
				return "error\nno such camera\n";
			return "OK\n" + c.fullName() + "\n" + c.station.id + "\n" + c.id + "\n" + c.station.qual + "\n"
					+ c.station.fps + "\n" + c.bri + "\n" + c.con + "\n" + c.sat + "\n";
		}
		if ("setparam".equals(p.get("cmd"))) {
			for (Camera c : cameras) {
				if (c.id.equals(p.get("camera"))) {
					c.bri = value(p, "bri", c.bri);
					c.con = value(p, "con", c.con);
					c.sat = value(p, "sat", c.sat);
					c.name = p.getOrDefault("name", c.name);
					return "ok\n";
				}
				if (c.station.id.equals(p.get("station"))) {
					c.station.qual = value(p, "qual", c.station.qual);
					c.station.fps = value(p, "fps", c.station.fps);
					c.station.name = p.getOrDefault("name", c.station.name);
					return "ok\n";
				}
			}
		}
		return "error\n";
	}

	int value(Map<String, String> p, String name, int value) {
		return p.containsKey(name) ? Integer.parseInt(p.get(name)) : value;
	}

	void stream(Map<String, String> p, OutputStream out) throws IOException, InterruptedException {
		if (p.containsKey("revid")) { // a new request for the running stream of that id
			Stream s = streams.get(Long.valueOf(p.get("revid")));
			if (s != null) {
				s.mode = value(p, "mode", s.mode);
				s.step = value(p, "step", s.step);
			}
			reply(out, s == null ? "error\n" : "ok\n");
			return;
		}
		Stream s = new Stream();
		s.name = p.get("camera");
		s.camera = find(s.name);
		s.revision = p.containsKey("time0");
		s.time = s.revision ? Long.parseLong(p.get("time0")) : 0;
		s.mode = value(p, "mode", 0);
		s.step = value(p, "step", 1);
		out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=0000000000000000\r\n\r\n".getBytes());
		if (s.camera == null) {
			frame(out, s, 2, 0); // camera not available
			return;
		}
		if (user != null && !(user.equals(p.get("usr")) && password.equals(p.get("pwd")))) {
			frame(out, s, 4, 0); // access denied
			return;
		}
		synchronized (this) {
			s.id = ++lastId;
		}
		streams.put(s.id, s);
		try {
			while (true) {
				if (!cameras.contains(s.camera)) {
					frame(out, s, 3, 0); // camera removed
					return;
				}
				if (s.revision && (s.time < recorded || s.time > System.currentTimeMillis() / 1000)) {
					frame(out, s, 100, 7); // end of file
					return;
				}
				frame(out, s, 0, 0);
				if (s.revision)
					s.time += Integer.signum(s.mode) * s.step;
				Thread.sleep(1000 / s.camera.station.fps);
			}
		}
		finally {
			streams.remove(s.id);
		}
	}

	// A JPEG frame drawn with the camera's name and time, its COM segment holding the 32-byte info
	// block: little-endian UTC at 4, error at 12, status at 16, connection id at 20, camera id at 24
	// and server error at 28
	void frame(OutputStream out, Stream s, int error, int servererror) throws IOException {
		long utc = s.revision ? s.time : System.currentTimeMillis() / 1000;
		Camera c = s.camera;
		BufferedImage image = new BufferedImage(352, 288, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		if (c != null) {
			g.setColor(Color.getHSBColor(Integer.parseInt(c.id) / 4f, c.sat / 100f, c.bri / 100f));
			g.fillRect(0, 0, 352, 288);
			g.setColor(Color.white);
			g.drawString("quality " + c.station.qual + ", fps " + c.station.fps + ", contrast " + c.con, 20, 70);
		}
		g.setColor(Color.white);
		g.drawString(c == null ? s.name : c.fullName(), 20, 30);
		g.drawString(new Date(utc * 1000).toString(), 20, 50);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		byte[] b = jpeg.toByteArray();
		ByteBuffer info = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		info.putInt(4, (int) utc).putInt(12, error).putInt(20, (int) s.id).putInt(24, c == null ? 0 : Integer.parseInt(c.id)).putInt(28, servererror);
		out.write("--0000000000000000\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
		out.write(b, 0, 2);
		out.write(new byte[] { (byte) 0xff, (byte) 0xfe, 0, 32 });
		out.write(info.array());
		out.write(b, 2, b.length - 2);
		out.write("\r\n".getBytes());
		out.flush();
	}
}
