// Stands in for the browser's LiveConnect window: no browser hands one in here. Each call of a
// page-script function is printed on standard output, name and arguments, and returns null.
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {

	public static JSObject getWindow(Applet applet) {
		return new JSObject();
	}

	public Object call(String name, Object[] args) {
		System.out.println("JS " + name + Arrays.toString(args));
		return null;
	}
}
