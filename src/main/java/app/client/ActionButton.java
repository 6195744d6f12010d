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
        drawFace(g, skin, row(), pressed, w, h);
        drawLabel(g, this, label, 2, false, w, h);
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

    // The text in w x h (align 0 left, 1 right, 2 centred), in the component's font and colour.
    static void drawLabel(Graphics g, Component c, String text, int align, boolean underline, int w, int h) {
        if (text == null) {
            return;
        }
        g.setFont(fontOf(c));
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(text);
        int tx = align == 1 ? w - tw : align == 2 ? (w - tw) / 2 : 0;
        int ty = (h + fm.getAscent() - fm.getDescent()) / 2;
        g.setColor(textColor(c));
        g.drawString(text, tx, ty);
        if (underline) {
            g.drawLine(tx, ty + 1, tx + tw, ty + 1);
        }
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
