// Stands in for the browser's LiveConnect exception: no browser hands one in here.
package netscape.javascript;

public class JSException extends RuntimeException {
}
