package app.client;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// a dialog drawn inside the applet: a title row with the heading and a close box; hidden until shown
public class BaseDialog extends BasePanel {
    String title, heading;
    Image icon;
    Rectangle rect;

    public BaseDialog(String title, boolean modal) {
        this.title = heading = title;
        setModal(modal);
        super.setVisible(false);
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getX() >= width - 20 && e.getX() < width - 4 && e.getY() >= 4 && e.getY() < 20)
                    onCommand(null);
            }
        });
    }

    // the place of the dialog: taken when it is shown (the subclass lays out its parts in setBounds)
    public void setRect(int x, int y, int w, int h) {
        rect = new Rectangle(x, y, w, h);
        if (isVisible())
            setBounds(x, y, w, h);
    }

    public void setDimensions(int w, int h) {
        setRect(rect.x, rect.y, w, h);
    }

    // a dialog being shown takes its place and comes to the front
    public void setVisible(boolean b) {
        if (b && rect != null)
            setBounds(rect.x, rect.y, rect.width, rect.height);
        if (b && getParent() != null)
            getParent().setComponentZOrder(this, 0);
        super.setVisible(b);
    }

    // drawn over its background colour, as AWT's update() does: IntroPanel and ComposeDialog draw only a frame
    public void update(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
        g.setColor(getForeground());
        paint(g);
    }

    // the close box picture
    public void setIcon(Image icon) {
        this.icon = icon;
        repaint();
    }

    public void setHeading(String s) {
        heading = s;
        repaint();
    }

    public void showMessage(String s) {
        setHeading(s);
        setVisible(true);
    }

    public void setBusy(boolean busy) {
        setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    // hook: the close box was clicked
    public void onCommand(String s) {
        close(s);
    }

    public void close(String s) {
        setVisible(false);
    }

    public void clearAndClose() {
        heading = title;
        close(null);
    }

    // the frame around the applet, for real dialogs
    public Frame getOwner() {
        Container c = getParent();
        while (c != null && !(c instanceof Frame))
            c = c.getParent();
        return (Frame) c;
    }

    // drawn over the subclass's background; the subclasses call it last
    public void paint(Graphics g) {
        g.setColor(getForeground());
        g.drawRect(0, 0, width - 1, height - 1);
        if (icon != null) {
            g.drawImage(icon, width - 20, 4, null);
        } else {
            g.drawRect(width - 20, 4, 15, 15);
            g.drawLine(width - 17, 7, width - 8, 16);
            g.drawLine(width - 17, 16, width - 8, 7);
        }
        if (heading != null) {
            FontMetrics fm = g.getFontMetrics();
            g.drawString(heading, (width - fm.stringWidth(heading)) / 2, 17);
        }
        super.paint(g);
    }
}
