package app.client;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

// A text line; align 0 left, 1 right, 2 centred.
public class Label extends Component {
    String text;
    int align;
    boolean underline;

    public Label(int align) {
        this(null, align);
    }

    public Label(String text) {
        this(text, 0);
    }

    public Label(String text, int align) {
        this.text = text;
        this.align = align;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    // Underlines the text.
    public void setChecked(boolean underline) {
        this.underline = underline;
        repaint();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        ActionButton.fillBackground(g, this);
        if (text == null) {
            return;
        }
        g.setFont(ActionButton.fontOf(this));
        FontMetrics fm = g.getFontMetrics();
        int tw = fm.stringWidth(text);
        int tx = align == 1 ? w - tw : align == 2 ? (w - tw) / 2 : 0;
        int ty = (h + fm.getAscent() - fm.getDescent()) / 2;
        g.setColor(ActionButton.textColor(this));
        g.drawString(text, tx, ty);
        if (underline) {
            g.drawLine(tx, ty + 1, tx + tw, ty + 1);
        }
    }
}
