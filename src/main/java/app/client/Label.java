/*
 * Draws one line of text over its background colour, if one is set, through ActionButton's shared
 * label drawing, with the chosen alignment and an optional underline.
 */
package app.client;

import java.awt.Component;
import java.awt.Graphics;

// A text line; align 0 left, 1 right, 2 centred.
public class Label extends Component {
    String text;
    int align;
    boolean underline;

    public Label(int align) {
        // Without text, paint draws only the background until setText supplies some.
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
    public void setUnderline(boolean underline) {
        this.underline = underline;
        repaint();
    }

    public void paint(Graphics g) {
        ActionButton.fillBackground(g, this);
        ActionButton.drawLabel(g, this, text, align, underline, getWidth(), getHeight());
    }
}
