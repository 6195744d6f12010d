/*
 * Stand-in for the browser's JavaScript bridge (the Java plug-in's netscape.javascript.JSObject).
 * JDK 17's jdk.jsobject module has no getWindow(Applet), and no browser runs the applet here:
 * a window is never found, so the applet's calls to the page do nothing.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    public static JSObject getWindow(Applet applet) {
        return null;
    }

    public abstract Object call(String methodName, Object[] args);
}
