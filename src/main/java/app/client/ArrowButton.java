package app.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

public class ArrowButton extends Component {
    Image[] images;
    boolean hover, pressed;

    public ArrowButton() {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    // One image per state: normal, hover, pressed.
    public void setIcon(Image[] images) {
        this.images = images;
        repaint();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        int row = !isEnabled() ? 0 : pressed ? 2 : hover ? 1 : 0;
        Image img = images == null ? null : images[Math.min(row, images.length - 1)];
        if (img == null) {
            g.setColor(ActionButton.textColor(this));
            g.fill3DRect(0, 0, w, h, !pressed);
        } else {
            g.drawImage(img, (w - img.getWidth(this)) / 2, (h - img.getHeight(this)) / 2, this);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        int id = e.getID();
        if (id == MouseEvent.MOUSE_ENTERED || id == MouseEvent.MOUSE_EXITED) {
            hover = id == MouseEvent.MOUSE_ENTERED;
        } else if (id == MouseEvent.MOUSE_PRESSED) {
            pressed = isEnabled();
        } else if (id == MouseEvent.MOUSE_RELEASED && pressed) {
            pressed = false;
            if (contains(e.getX(), e.getY())) {
                BasePanel.fireAction(this);
            }
        }
        repaint();
        super.processMouseEvent(e);
    }
}
