package chat.ui;

import app.client.BaseDialog;
import java.awt.Component;
import java.awt.Graphics;

class IntroPanel extends BaseDialog {
    float scrollOffset = 0.0f;
    Game game;
    static final String[] lines = {decodeString(""),
            decodeString("")};
    int[] lineWidths;
    void advanceScroll() {
        if (game.caption != null) {
            if (game.captionWidth > width - 28) {
                scrollOffset -= 0.5;
                if (scrollOffset + game.captionWidth > 0.0f) {
                    repaintImage();
                }
                if (scrollOffset + game.captionWidth < -200.0f) {
                    scrollOffset = width;
                }
                if (Theme.controlFlag == 0) {
                    return;
                }
            }
            scrollOffset = 0.0f;
        }
    }
    public IntroPanel(Game game1) {
        super(decodeString(""), false);
        this.lineWidths = new int[]{-1, -1};
        game = game1;
        setRect(150, 100, 349, 350);
    }
    void repaintImage() {
        repaint((width - 322) / 2, 10, 322, 242);
    }
    public void paint(Graphics g) {
        Theme.drawFrame(g, Theme.frameEdgesB, 0, 0, width, height);
        game.drawContent(bufferGraphics(322, 242, false), 322, 242, (int) scrollOffset);
        g.drawImage(bufferImage(), (width - 322) / 2, 10, null);
        if (lineWidths[0] < 0) {
            lineWidths[0] = g.getFontMetrics().stringWidth(lines[0]);
            lineWidths[1] = g.getFontMetrics().stringWidth(lines[1]);
        }
        g.drawString(lines[0], (width - lineWidths[0]) / 2, height - 35);
        g.drawString(lines[1], (width - lineWidths[1]) / 2, height - 15);
        g.drawString(decodeString("") + game.minutes + "" + game.seconds, width - 40, height - 15);
        super.paint(g);
    }
    public void handleAction(Component comp) {
    }
    void setup() {
        setBackground(Theme.palette[1]);
        setIcon(Theme.smallIcons[0]);
        repaint();
    }
    public void onCommand(String str) {
        game.connected = true;
        setVisible(false);
        game.reset();
    }

    private static String decodeString(String encoded) {
        char[] ch = encoded.toCharArray();
        int len = ch.length;
        for (int i = 0; i < len; i++) {
            char c = ch[i];
            int key;
            switch (i % 5) {
                case 0 -> key = 0x67;
                case 1 -> key = 0x5a;
                case 2 -> key = 0x0c;
                case 3 -> key = 0x2a;
                default -> key = 0x25;
            }
            ch[i] = (char) (c ^ key);
        }
        return new String(ch);
    }
}
