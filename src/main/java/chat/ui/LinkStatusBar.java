/*
 * Shows one line of status text in a skinned bar, optionally scrolls it left, and turns a marked
 * word in it into a clickable link. setMessage stores the text, extracts the link and picks the
 * start position. Each scrollStep call moves the text one pixel while scrolling is on, and paint
 * stops the scroll once the text has run far enough. A mouse press opens the stored link through
 * the host applet.
 */
package chat.ui;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import app.client.BasePanel;

class LinkStatusBar extends BasePanel implements MouseListener
{

    AppHost host;
    String text = null;
    String link = null;
    /**
     * paint clears this when the scroll ends, so later scrollStep calls do nothing.
     */
    boolean scrolling = false;
    int scrollX = 0;

    void scrollStep()
    {
        if (scrolling) {
            scrollX--;
            repaint();
        }
    }

    void setMessage(String s, boolean flag)
    {
        // A null message drops the link and stops scrolling but keeps the old text, which paint
        // still draws.
        if (s == null) {
            link = null;
            scrolling = false;
            return;
        }

        text = s.replace('\0', ' ');
        // The link starts at the first match of either of two marker strings and runs to the next
        // space. When Theme.controlFlag is zero and no space follows, it runs to the end of the
        // text.
        int i = text.indexOf(decryptString(""));

        if (i < 0) {
            i = text.indexOf(decryptString(""));
        }
        if (i >= 0) {
            if (text.indexOf(' ', i) < 0) {
                link = text.substring(i);

                if (Theme.controlFlag != 0)
                    link = text.substring(i, text.indexOf(' ', i));
            } else {
                link = text.substring(i, text.indexOf(' ', i));
            }

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            if (Theme.controlFlag != 0) {
                link = null;
                setCursor(Cursor.getDefaultCursor());
            }
        } else {
            link = null;
            setCursor(Cursor.getDefaultCursor());
        }

        scrolling = flag;

        if (flag) {
            // For a 600-pixel bar, scrolling starts at x 400. Without scrolling, the text sits at
            // x 105, just right of the fixed label area.
            scrollX = width - 200;

            if (Theme.controlFlag != 0)
                scrollX = 105;
        } else {
            scrollX = 105;
        }

        repaint();
    }

    public void mouseClicked(MouseEvent mouseevent) {
    }

    public void mousePressed(MouseEvent mouseevent) {
        if (link != null)
            host.chatApplet.openHTMLWindow(link);
    }

    public LinkStatusBar(AppHost app)
    {
        host = app;
        addMouseListener(this);
    }

    public void mouseReleased(MouseEvent mouseevent) {
    }

    public void paint(Graphics g) {
        Graphics g1 = bufferGraphics(width, height, true);

        for (int i = 17; i <= width; i += 17)
            g1.drawImage(Theme.tiles[1], i, 0, null);

        g1.setFont(Theme.fonts[0]);
        g1.setColor(Theme.palette[3]);

        if (text != null) {
            FontMetrics fontmetrics = g1.getFontMetrics();

            // Pins the text at 105 in two cases: text wider than the free space whose right edge
            // has passed x 200, or text that fits and has slid left of 105.
            if (fontmetrics.stringWidth(text) > width - 105 && scrollX + fontmetrics.stringWidth(text) < 200 || fontmetrics.stringWidth(text) < width - 105 && scrollX < 105) {
                scrolling = false;
                scrollX = 105;
            }

            g1.drawString(text, scrollX, 18);
        }

        // The left cap and the tiles up to x 87 are drawn after the text so they cover any text
        // scrolled into the label area.
        g1.drawImage(Theme.tiles[0], 0, 0, null);

        for (int j = 17; j <= 87; j += 17)
            g1.drawImage(Theme.tiles[1], j, 0, null);

        g1.drawImage(Theme.tiles[2], width - 17, 0, null);
        g1.drawString(decryptString(""), 14, 18);
        g.drawImage(bufferImage(), 0, 0, null);
        g.dispose();
    }

    public void setVisible(boolean flag) {
        scrolling = flag;

        super.setVisible(flag);

        scrollX = width / 2;
    }

    public void mouseEntered(MouseEvent mouseevent) {
    }

    public void mouseExited(MouseEvent mouseevent) {
    }

    private static String decryptString(String string) {
        char[] data = string.toCharArray();
        int n,length = data.length;
        // XORs each char with one of five values picked by its index mod 5, so applying it twice
        // restores the input.
        for (n = 0; n < length; n++)
            data[n] = (char)(data[n] ^ ((n % 5 == 0) ? 69 : ((n % 5 == 1) ? 66 : ((n % 5 == 2) ? 23 : ((n % 5 == 3) ? 126 : 2)))));
        return new String(data);
    }

}
