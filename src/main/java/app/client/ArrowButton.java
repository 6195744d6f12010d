/*
 * Paints a push button as one image centred in its bounds, picked by PushButton's state row;
 * without an image it draws a raised box, sunken while pressed.
 */
package app.client;

import java.awt.Graphics;
import java.awt.Image;

public class ArrowButton extends PushButton {
    Image[] images;

    public ArrowButton() {
        super(null);
    }

    // One image per state: normal, hover, pressed.
    public void setIcon(Image[] images) {
        this.images = images;
        repaint();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        // The row is clamped to the last index, so a two-image array shows its second image when
        // pressed.
        Image img = images == null ? null : images[Math.min(row(), images.length - 1)];
        if (img == null) {
            g.setColor(ActionButton.textColor(this));
            g.fill3DRect(0, 0, w, h, !pressed);
        } else {
            g.drawImage(img, (w - img.getWidth(this)) / 2, (h - img.getHeight(this)) / 2, this);
        }
    }
}
