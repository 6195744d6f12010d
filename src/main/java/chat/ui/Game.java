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
    AppHost host;
    IntroPanel intro; // the game over the chat until it is joined (its close box joins: IntroPanel.onCommand)

    Game(AppHost host) {
        this.host = host;
        host.add(intro = new IntroPanel(this));
    }

    // 142: an invitation to a game; its line carries the chat markup (AppHost.decodeLine)
    void invite(String nick, String line, int id, boolean joined) {
        lines[0] = nick;
        connected = joined;
        setText(plain(line));
        intro.setVisible(!joined);
    }

    static String plain(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u0002' && i + 1 < s.length() && s.charAt(i + 1) == 2) {
                b.append(' '); // the end of the nick, drawn as a blank (MessageList)
            }
            if (c == '\u0001' || c == '\u0002' || c == '\t') {
                i += c == '\u0002' && i + 1 < s.length() && s.charAt(i + 1) >= 14 ? 2 : 1; // a mark and its value
            } else if (c >= ' ') {
                b.append(c);
            }
        }
        return b.toString();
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
        changed();
    }

    void setText(String text) {
        caption = text;
        captionWidth = -1;
        scroll = 0;
        intro.scrollOffset = 0;
        changed();
    }

    // the header above the user list shows while it has content (UserList.setBounds): laid out again when that changes
    void changed() {
        if (isVisible() != hasContent())
            host.layoutChildren();
        repaint();
        intro.repaint();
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
        intro.setVisible(false);
        changed();
    }

    // on each tick: scrolls a caption wider than the panel
    void update() {
        if (caption != null && captionWidth > width - 8 && isVisible()) {
            if (--scroll + captionWidth < 0)
                scroll = width;
            repaint();
        }
        if (intro.isVisible())
            intro.advanceScroll();
    }

    void applyTheme() {
        setBackground(Theme.palette[16]);
        ready = true;
        intro.setup();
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
