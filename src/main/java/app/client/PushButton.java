package app.client;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.MouseEvent;

// The push buttons' mouse handling: hover and pressed state, the action on a release inside.
abstract class PushButton extends Component {
    String label;
    boolean hover, pressed;

    PushButton(String label) {
        this.label = label;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public String getLabel() {
        return label;
    }

    // the picture row of its state: normal, hover, pressed
    int row() {
        return !isEnabled() ? 0 : pressed ? 2 : hover ? 1 : 0;
    }

    void fire() {
        BasePanel.fireAction(this);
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
                fire();
            }
        }
        repaint();
        super.processMouseEvent(e);
    }
}
