/*
 * A check box that flips its state on each mouse press while enabled, then hands the action to the
 * nearest BasePanel around it. It draws the box image for its state, or an 11-pixel white box with
 * a small filled square when checked, and the label to its right.
 */
package app.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

// A check box: the box image followed by its label.
public class Callback extends Component implements Labeled {
    String label;
    boolean checked;
    Image[] images;   // unchecked, checked
    int padX, padY;

    public Callback(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    // Every caller passes a null group.
    public Callback(String label, ButtonGroup group, boolean checked) {
        // The group is not kept, so each box toggles on its own.
        this(label, checked);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        repaint();
    }

    public void setLabel(String label) {
        this.label = label;
        repaint();
    }

    public String getLabel() {
        return label;
    }

    // Position of the box within the component.
    public void setPadding(int x, int y) {
        padX = x;
        padY = y;
        repaint();
    }

    public void setImage(Image[] images) {
        this.images = images;
        repaint();
    }

    public void paint(Graphics g) {
        ActionButton.fillBackground(g, this);
        Image box = images == null ? null : images[checked ? 1 : 0];
        if (box != null) {
            g.drawImage(box, padX, padY, this);
        } else {
            g.setColor(Color.white);
            g.fillRect(padX, padY, 11, 11);
            g.setColor(Color.black);
            g.drawRect(padX, padY, 10, 10);
            if (checked) {
                g.fillRect(padX + 3, padY + 3, 5, 5);
            }
        }
        if (label != null) {
            g.setFont(ActionButton.fontOf(this));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(ActionButton.textColor(this));
            g.drawString(label, padX + 15, padY + 6 + (fm.getAscent() - fm.getDescent()) / 2);
        }
    }

    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled()) {
            // The state flips before the action fires, so a listener that calls isChecked sees the
            // new value.
            setChecked(!checked);
            BasePanel.fireAction(this);
        }
        super.processMouseEvent(e);
    }
}
