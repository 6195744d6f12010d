/*
 * Stand-in for the chat's art (skins, icons, button frames), which cannot be had: plain placeholder pictures
 * of the sizes that the client's slicing code cuts (Theme.sliceSheet, loadAssets, setSpriteSheet), and the
 * skin's 40-colour palette (Theme.loadPalette) as plain distinct colours that keep text readable.
 */
package chatserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

class PlaceholderArt {
    // Theme.palette, as the client uses it: 0, 1 backgrounds of the chat and the side; 13 room names,
    // 14 group names and tree marks, 15 the focus frame; 16 panel background, 17 its frame, 18, 19 and 20
    // texts on it; 21 header bars, 22 the settings pages, 24 labels on 0 and 22; 23 and 27 texts on the
    // button pictures; 25, 26 a rule; 3 the link bar text. The rest are only distinct.
    static final int[] PALETTE = {
        0xF2F4F8, 0xFAFBFD, 0xC8D0DC, 0x1A3A7A, 0x7A1A1A, 0x1A6A2A, 0x6A4A0A, 0x4A1A6A, 0x0A5A6A, 0x8A3A5A,
        0x5A5A5A, 0x3A6A9A, 0x9A6A2A, 0x1E2630, 0x0A3A6A, 0xD04010, 0xDDE4EE, 0x5A6A80, 0x102040, 0x101820,
        0x803000, 0xB8C6DA, 0xE6EBF2, 0x0E2A50, 0x1A2430, 0x8090A8, 0xFFFFFF, 0x0A1A30, 0x2A7A4A, 0xA04A8A,
        0x4A8AA0, 0xA0A04A, 0x6A2A2A, 0x2A2A6A, 0x2A6A6A, 0x6A6A2A, 0x9A9AAA, 0x3A3A3A, 0xAA5A2A, 0x5A2AAA,
    };
    // the three states of a button picture (rows of 25 px in the skin sheet and of the startButtonSkin)
    static final int[] BUTTON = {0xC9D6E8, 0xDCE6F3, 0xB3C4DC};
    static final int EDGE = 0x6A7C96;

    // Theme.sliceSheet cuts up to x 364, y 183: 365x184. The palette is the 4x10 block at (69,56),
    // read row by row (PixelGrabber, scan 4): colour i at (69 + i % 4, 56 + i / 4).
    // Each skin label has its own colours: the ones above with red, green and blue rotated by the sum of the
    // label's chars mod 3, so "default" keeps them and "a" and "b" differ from it and from each other.
    static byte[] skinSheet(String label) {
        int turn = label.chars().sum() % 3;
        BufferedImage img = new BufferedImage(365, 184, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rotate(PALETTE[21], turn)));
        g.fillRect(0, 0, 365, 184);
        for (int n = 0; n < 3; n++) {
            for (int y : new int[] {33 + n * 25, 109 + n * 25}) {
                g.setColor(new Color(rotate(BUTTON[n], turn)));
                g.fillRect(0, y, 365, 24);
                g.setColor(new Color(rotate(EDGE, turn)));
                g.drawLine(0, y + 23, 364, y + 23);
            }
        }
        g.setColor(new Color(rotate(BUTTON[2], turn)));     // a selected option button (Theme.optionSelectedSkin)
        g.fillRect(335, 33, 30, 23);
        g.dispose();
        for (int i = 0; i < 40; i++) {
            img.setRGB(69 + i % 4, 56 + i / 4, rotate(PALETTE[i], turn));
        }
        return png(img);
    }

    static int rotate(int rgb, int turn) {
        for (int i = 0; i < turn; i++) {
            rgb = (rgb & 0xFF) << 16 | rgb >> 8;
        }
        return rgb;
    }

    // INTChat's sprite sheet: 48 icons of 15x15 in a row (Theme.setSpriteSheet). The same URL serves
    // Theme.loadAssets' footer strip (5 cells of 28x24), hence 24 px high.
    static byte[] spriteSheet() {
        BufferedImage img = new BufferedImage(720, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(PALETTE[1]));
        g.fillRect(0, 0, 720, 24);
        for (int i = 0; i < 48; i++) {
            g.setColor(Color.getHSBColor(i / 48f, 0.6f, 0.8f));
            g.fillOval(i * 15 + 2, 2, 11, 11);
        }
        g.setColor(new Color(BUTTON[0]));
        g.fillRect(0, 15, 720, 9);
        g.dispose();
        return png(img);
    }

    // Theme.loadAssets' startButtonSkin: 3x3 cells of 9x24 (a button's left, middle and right, in three states)
    static byte[] startButtonSkin() {
        BufferedImage img = new BufferedImage(27, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int n = 0; n < 3; n++) {
            g.setColor(new Color(BUTTON[n]));
            g.fillRect(0, n * 24, 27, 24);
            g.setColor(new Color(EDGE));
            g.drawLine(0, n * 24, 26, n * 24);
            g.drawLine(0, n * 24 + 23, 26, n * 24 + 23);
            g.drawLine(0, n * 24, 0, n * 24 + 23);
            g.drawLine(26, n * 24, 26, n * 24 + 23);
        }
        g.dispose();
        return png(img);
    }

    // any other picture: a 16x16 square
    static byte[] picture() {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(BUTTON[1]));
        g.fillRect(0, 0, 16, 16);
        g.setColor(new Color(EDGE));
        g.drawRect(0, 0, 15, 15);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
