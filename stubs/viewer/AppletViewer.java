/*
 * Stand-in for the browser's Java plug-in (the applet host): no plug-in runs on JDK 17.
 * Reads a page file (java.util.Properties: codebase, documentbase, width, height, and each applet
 * parameter as "param.<name>"), opens a Frame, hands the applet an AppletStub and AppletContext,
 * calls init() and start(), and stop() and destroy() when the window is closed.
 * Usage: java --limit-modules java.desktop -cp target/classes viewer.AppletViewer stubs/page.properties
 */
package viewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * Hosts one applet in a Frame, taking its code base, document base, size and parameters from a
 * properties page file; unlike a browser's Java plug-in, showDocument and showStatus only print to
 * standard output, setStream stores nothing, getAudioClip, getApplet and getStream always give
 * null, and isActive gives true even before start() and after stop().
 */
public class AppletViewer implements AppletStub, AppletContext {
    final Properties page;
    final Applet applet;

    public AppletViewer(Properties page, Applet applet) {
        this.page = page;
        this.applet = applet;
        applet.setStub(this);
    }

    public static void main(String[] args) throws Exception {
        Properties page = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/page.properties")) {
            page.load(in);
        }
        final Applet applet = (Applet) Class.forName(page.getProperty("code", "unnamed.INTChat"))
                .getDeclaredConstructor().newInstance();
        new AppletViewer(page, applet);
        Frame frame = new Frame();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(Integer.parseInt(page.getProperty("width", "780")),
                Integer.parseInt(page.getProperty("height", "540")));
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return url("documentbase");
    }

    public URL getCodeBase() {
        return url("codebase");
    }

    URL url(String key) {
        try {
            return new URL(page.getProperty(key));
        } catch (Exception e) {
            throw new IllegalStateException(key + " missing in the page file", e);
        }
    }

    public String getParameter(String name) {
        return page.getProperty("param." + name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        Vector<Applet> all = new Vector<Applet>();
        all.addElement(applet);
        return all.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("status " + status);
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return new Vector<String>().iterator();
    }
}
