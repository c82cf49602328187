// Stands in for the browser's page that loads vinecam and vineview from the video server: no
// browser with applet support runs here. It gives the applets their <param> values, one shared
// AppletContext, one Frame, and runs each line typed on standard input as a page-script call of a
// public vineview method: the name, a blank, then the arguments separated by commas.
// Usage: java --limit-modules java.se -cp target/classes AppletPage [codebase] [name=value ...]
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class AppletPage implements AppletStub, AppletContext {

	URL codeBase;
	Map<String, String> params = new HashMap<>();
	Vector<Applet> applets = new Vector<>();
	Frame frame = new Frame("Applet page");
	boolean active;

	public AppletPage(String[] args) throws MalformedURLException {
		int i = args.length > 0 && !args[0].contains("=") ? 1 : 0;
		codeBase = new URL(i > 0 ? args[0] : "http://localhost/");
		for (; i < args.length; i++) {
			String[] param = args[i].split("=", 2);
			params.put(param[0], param[1]);
		}
		frame.setLayout(new GridBagLayout());
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				for (Applet applet : applets)
					applet.stop();
				System.exit(0);
			}
		});
	}

	public static void main(String[] args) throws Exception {
		AppletPage page = new AppletPage(args);
		vineview view = new vineview();
		page.add(new vinecam(), 352, 30);
		page.add(view, 352, 288);
		page.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				System.out.println(page.call(view, line));
			}
			catch (Exception e) {
				System.out.println(e.getCause() != null ? e.getCause() : e);
			}
		}
	}

	public void add(Applet applet, int width, int height) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridwidth = GridBagConstraints.REMAINDER;
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(width, height));
		applets.add(applet);
		frame.add(applet, c);
	}

	// Shows the Frame, so the applets can draw, then calls init() and start() on each
	public void start() {
		frame.pack();
		frame.setVisible(true);
		for (Applet applet : applets)
			applet.init();
		frame.validate();
		active = true;
		for (Applet applet : applets)
			applet.start();
	}

	// Page script: calls the method of that name with the arguments converted to its parameter types
	public Object call(Applet applet, String line) throws Exception {
		int blank = line.indexOf(' ');
		String name = blank < 0 ? line : line.substring(0, blank);
		String[] args = blank < 0 ? new String[0] : line.substring(blank + 1).split(",");
		for (Method m : applet.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					Class<?> type = m.getParameterTypes()[i];
					String arg = args[i].trim();
					values[i] = type == int.class ? Integer.valueOf(arg) : type == long.class ? Long.valueOf(arg)
							: type == boolean.class ? Boolean.valueOf(arg) : args[i];
				}
				return m.invoke(applet, values);
			}
		}
		return "No method " + name + " with " + args.length + " arguments";
	}

	// AppletStub
	public boolean isActive() {
		return active;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().createImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return applets.elements();
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}
}
