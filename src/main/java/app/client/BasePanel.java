package app.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

// base of the applet's panels: null layout, size fields, an off-screen buffer and action forwarding
public class BasePanel extends Panel {
    public int width, height;
    public static boolean flag;
    BasePanel listener;
    Image buffer;
    Graphics bufferG;
    boolean modal;

    public BasePanel() {
        super(null);
    }

    public void setBounds(int x, int y, int w, int h) {
        width = w;
        height = h;
        super.setBounds(x, y, w, h);
    }

    public void update(Graphics g) {
        paint(g);
    }

    // keep: an existing buffer at least w x h is reused; otherwise the buffer is exactly w x h
    public Graphics bufferGraphics(int w, int h, boolean keep) {
        int bw = buffer == null ? 0 : buffer.getWidth(null);
        int bh = buffer == null ? 0 : buffer.getHeight(null);
        if (buffer == null || (keep ? bw < w || bh < h : bw != w || bh != h)) {
            if (bufferG != null)
                bufferG.dispose();
            buffer = createImage(Math.max(w, 1), Math.max(h, 1));
            bufferG = buffer.getGraphics();
        }
        return bufferG;
    }

    public Image bufferImage() {
        return buffer;
    }

    public void setListener(BasePanel listener) {
        this.listener = listener;
    }

    // a modal panel comes to the front and takes the focus when shown
    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setVisible(boolean b) {
        Container parent = getParent();
        if (b && modal && parent != null)
            parent.setComponentZOrder(this, 0);
        super.setVisible(b);
        if (b && modal)
            requestFocus();
    }

    // a child widget was activated
    public void handleAction(Component source) {
        if (listener != null)
            listener.handleAction(source);
    }

    public void dispose() {
        if (bufferG != null)
            bufferG.dispose();
        bufferG = null;
        if (buffer != null)
            buffer.flush();
        buffer = null;
        listener = null;
    }

    public void destroy() {
        dispose();
        removeAll();
    }

    // for the widgets: hands the action to the nearest BasePanel around the source
    static void fireAction(Component source) {
        Container c = source.getParent();
        while (c != null && !(c instanceof BasePanel))
            c = c.getParent();
        if (c != null)
            ((BasePanel) c).handleAction(source);
    }
}
