/*
 * A tab-like button that selects itself when fired. Through a shared ButtonGroup, selecting it
 * deselects the group's previous choice. While selected it uses the active skin, and otherwise the
 * normal one; it is sunken when pressed or selected. It records its position so that a container
 * can paint it.
 */
package app.client;

import java.awt.Graphics;
import java.awt.Image;

public class OptionButton extends PushButton implements Labeled {
    public int x, y;   // ButtonBar reads the position
    ButtonGroup group;
    boolean selected;
    Image[][] normal, active;

    public OptionButton(ButtonGroup group, boolean selected) {
        this(null, group, selected);
    }

    public OptionButton(String label, ButtonGroup group, boolean selected) {
        super(label);
        this.group = group;
        setSelected(selected);
    }

    // Selecting a button deselects the other one of its group.
    public void setSelected(boolean on) {
        if (group != null) {
            // The old button's own call takes the !on branch and clears group.selected, which this
            // button then takes. Selecting the current choice again leaves the group unchanged.
            if (on && group.selected != this) {
                if (group.selected != null) {
                    group.selected.setSelected(false);
                }
                group.selected = this;
            } else if (!on && group.selected == this) {
                group.selected = null;
            }
        }
        selected = on;
        pressed = false;
        repaint();
    }

    public boolean isSelected() {
        return selected;
    }

    // Skins when not selected and when selected.
    public void setImages(Image[][] normal, Image[][] active) {
        this.normal = normal;
        this.active = active;
        repaint();
    }

    public void setLabel(String label) {
        this.label = label;
        repaint();
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        repaint();
    }

    public int getPreferredWidth() {
        // The width is 24 pixels more than the label, which covers drawFace's two 9-pixel end caps
        // plus 3 pixels each side.
        return getFontMetrics(ActionButton.fontOf(this)).stringWidth(label != null ? label : "") + 24;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        super.setBounds(x, y, width, height);
    }

    // Paints the button at its position into a container's graphics (ButtonBar draws its tabs itself).
    public void draw(Graphics g) {
        // The graphics are moved and clipped to the button's rectangle, so paint draws from 0,0.
        Graphics cg = g.create(x, y, getWidth(), getHeight());
        paint(cg);
        cg.dispose();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        ActionButton.drawFace(g, selected ? active : normal, pressed ? 2 : hover ? 1 : 0, pressed || selected, w, h);
        ActionButton.drawLabel(g, this, label, 2, false, w, h);
    }

    void fire() {
        // Selection comes first, so the panel handling the action already sees this button as the
        // group's choice.
        setSelected(true);
        super.fire();
    }
}
