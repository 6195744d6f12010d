package app.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class ActionButton extends PushButton implements Labeled {
    Image[][] skin;

    public ActionButton() {
        this(null);
    }

    public ActionButton(String label) {
        super(label);
    }

    public void setImage(Image[][] skin) {
        this.skin = skin;
        repaint();
    }

    public void setText(String label) {
        this.label = label;
        repaint();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        drawFace(g, skin, !isEnabled() ? 0 : pressed ? 2 : hover ? 1 : 0, pressed, w, h);
        drawLabel(g, this, label, w, h);
    }

    // A face from a skin row (rows: normal, hover, pressed; each left cap, middle, right cap of 9x24),
    // stretched to w x h; a plain box when the images are missing.
    static void drawFace(Graphics g, Image[][] skin, int row, boolean down, int w, int h) {
        Image[] face = skin == null ? null : skin[Math.min(row, skin.length - 1)];
        if (face == null || face[0] == null || face[1] == null || face[2] == null) {
            g.setColor(down ? Color.gray : Color.lightGray);
            g.fill3DRect(0, 0, w, h, !down);
            return;
        }
        g.drawImage(face[0], 0, 0, 9, h, null);
        g.drawImage(face[1], 9, 0, w - 18, h, null);
        g.drawImage(face[2], w - 9, 0, 9, h, null);
    }

    static void fillBackground(Graphics g, Component c) {
        if (c.isBackgroundSet()) {
            g.setColor(c.getBackground());
            g.fillRect(0, 0, c.getWidth(), c.getHeight());
        }
    }

    // The text centred in w x h, in the component's font and colour.
    static void drawLabel(Graphics g, Component c, String text, int w, int h) {
        if (text == null) {
            return;
        }
        g.setFont(fontOf(c));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(textColor(c));
        g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
    }

    static Font fontOf(Component c) {
        Font f = c.getFont();
        return f != null ? f : TextUtils.getFont(0, 0, 0);
    }

    // The foreground colour, grey when disabled or unset.
    static Color textColor(Component c) {
        Color fg = c.getForeground();
        return fg != null && c.isEnabled() ? fg : Color.gray;
    }
}
