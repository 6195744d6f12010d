package app.client;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

// Shows an image, or without one a plain area in its foreground colour.
public class ImageCanvas extends Component {
    Image image;

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        ActionButton.fillBackground(g, this);
        if (image != null) {
            g.drawImage(image, 0, 0, this);
        } else if (isForegroundSet()) {
            g.setColor(getForeground());
            g.fillRect(0, 0, w, h);
        }
    }
}
