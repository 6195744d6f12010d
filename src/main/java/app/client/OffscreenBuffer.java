/*
 * Shares one off-screen image among BasePanels, lending it to one panel at a time. getGraphics
 * gives the shared graphics to a caller when the buffer is free or already theirs, recreating the
 * image through the component when it is too small; any other caller is sent to its own buffer.
 * imageFor picks which image a panel paints, clearOwner frees a claim and release drops the image;
 * all lock the buffer.
 */
package app.client;

import java.awt.Graphics;
import java.awt.Image;

public class OffscreenBuffer {
    Image image = null;
    Graphics graphics = null;
    /**
     * Null means no panel holds the buffer.
     */
    BasePanel owner = null;
    BasePanel component;
    int bufferWidth;
    int bufferHeight;

    synchronized Image imageFor(BasePanel via) {
        if (via == owner)
            return image;
        else
            return via.bufferImage();
    }

    public OffscreenBuffer(BasePanel component) {
        this.component = component;
    }

    public synchronized void release() {
        owner = null;
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
        if (image != null) {
            image = null;
        }
    }

    synchronized void clearOwner(BasePanel via) {
        if (via == owner) {
            owner = null;
        }
    }

    synchronized Graphics getGraphics(BasePanel via, int width, int height) {
        if (owner == null || via == owner) {
            // The image is rebuilt when either side is too small, and the stored size becomes the
            // request: 200x100 then asked for 150x120 yields a 150x120 image.
            if (image == null || bufferWidth < width || bufferHeight < height) {
                if (image != null && graphics != null)
                    graphics.dispose();
                image = component.createImage(width, height);
                graphics = image != null ? image.getGraphics() : null;
                bufferWidth = width;
                bufferHeight = height;
            } else if (owner != via) {
            }
            owner = via;
            if (image == null) {
                TextUtils.printChars(xorDecode("") + this);
                return null;
            } else
                return graphics;
        } else {
            // Another panel holds the shared buffer; let the caller use its own.
            return via.bufferGraphics(width, height, true);
        }
    }

    private static String xorDecode(String text) {
        char[] data = text.toCharArray();
        int idx = 0, len = data.length;
        while (idx < len) {
            data[idx] = (char) (data[idx] ^ (char) (idx % 5 == 0 ? 3 : idx % 5 == 1 ? 125 : idx % 5 == 2 ? 11 : idx % 5 == 3 ? 23 : 57));
            idx++;
        }
        return new String(data);
    }
}
