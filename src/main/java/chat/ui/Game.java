package chat.ui;

import app.client.BasePanel;
import app.client.TextUtils;
import java.awt.Graphics;

// the game panel: the 175-px header above the user list, the extension of a tab that gets
// the game messages (142, 143, 146, 147), and the game that IntroPanel shows
class Game extends BasePanel {
    String caption;
    String[] lines = new String[2];
    int captionWidth = -1, minutes, seconds, scroll;
    boolean connected, ready;

    Game(AppHost host) {
    }

    // 142: an invitation to a game
    void invite(String nick, String line, int id, boolean joined) {
        lines[0] = nick;
        connected = joined;
        setText(line);
    }

    // 143: the game's state, its time in seconds and its text
    void update(char state, int time, String text) {
        minutes = time / 60;
        seconds = time % 60;
        setText(text);
    }

    // 146, 147: a line of the game
    void receive(int kind, String msg) {
        lines[kind] = msg;
        repaint();
    }

    void setText(String text) {
        caption = text;
        captionWidth = -1;
        scroll = 0;
        repaint();
    }

    boolean hasContent() {
        return caption != null;
    }

    boolean isExpanded() {
        return isVisible();
    }

    void reset() {
        caption = null;
        lines = new String[2];
        minutes = seconds = 0;
        repaint();
    }

    // on each tick: scrolls a caption wider than the panel
    void update() {
        if (caption != null && captionWidth > width - 8 && isVisible()) {
            if (--scroll + captionWidth < 0)
                scroll = width;
            repaint();
        }
    }

    void applyTheme() {
        setBackground(Theme.palette[16]);
        ready = true;
        repaint();
    }

    public void paint(Graphics g) {
        drawContent(bufferGraphics(width, height, true), width, height, scroll);
        g.drawImage(bufferImage(), 0, 0, null);
    }

    void drawContent(Graphics g, int w, int h, int offset) {
        g.setColor(Theme.palette[16]);
        g.fillRect(0, 0, w, h);
        g.setFont(Theme.fonts[0]);
        g.setColor(Theme.palette[19]);
        if (caption != null) {
            captionWidth = g.getFontMetrics().stringWidth(caption);
            g.drawString(caption, 4 + offset, 20);
        }
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null)
                g.drawString(lines[i], 4, 44 + 18 * i);
        }
        TextUtils.drawBevel(g, 0, 0, w, h, false);
    }
}
