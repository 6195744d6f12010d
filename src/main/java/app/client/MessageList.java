package app.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

/*
 * Scrolling view of marked-up lines, newest at the bottom. Markup: \1+c colour c (0 = default),
 * \2\1 .. \2\2 (or \t\1 .. \t\2) bold nick, \2\16+i / \2\17+i icon i, \5name\5 a picture,
 * \n a line break; a leading \n marks a line naming the user, a leading \b a link line.
 */
public class MessageList extends BasePanel implements AdjustmentListener, MouseWheelListener {
    static final int MAX_LINES = 300;
    public boolean showHeaders, scrollable, selectable, wrapText = true, highlight = true;
    public Image[] icons;
    boolean showColors = true, showIcons = true, showImages = true;
    ClientView owner;
    Vector lines = new Vector();
    TextLine selected;
    String title;
    Scrollbar bar = new Scrollbar(Scrollbar.VERTICAL);
    Font font, boldFont;
    FontMetrics plain, bold;
    int rowHeight = 15;

    public MessageList(ClientView v) {
        owner = v;
        setBackground(Color.white);
        bar.setValues(0, 1, 0, 1);
        add(bar);
        bar.addAdjustmentListener(this);
        addMouseWheelListener(this);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                select(e.getY());
            }
        });
    }

    public synchronized void clear() {
        lines.removeAllElements();
        selected = null;
        refresh();
    }

    public void setTitle(String s) {
        title = s;
        clear();
    }

    public TextLine getSelected() {
        return selected;
    }

    public synchronized void addMessage(String from, String body, int id) {
        TextLine line = new TextLine(from, body, id);
        line.dirty = true;
        lines.addElement(line);
        if (lines.size() > MAX_LINES) {
            if (lines.elementAt(0) == selected) {
                selected = null;
            }
            lines.removeElementAt(0);
        }
        measure();
        repaint();
    }

    public void setOptions(boolean colors, boolean icons, boolean images) {
        showColors = colors;
        showIcons = icons;
        showImages = images;
        refresh();
    }

    // lays every line out again (new width, font or options)
    public synchronized void refresh() {
        for (int i = 0; i < lines.size(); i++) {
            ((TextLine) lines.elementAt(i)).dirty = true;
        }
        measure();
        repaint();
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        bar.setBounds(w - 16, 0, 16, h);
        refresh();
    }

    int textWidth() {
        return width - (scrollable ? 20 : 4);
    }

    void measure() {
        font = getFont();
        if (font == null) {
            font = TextUtils.getFont(0, 0, 1);
        }
        boldFont = font.deriveFont(Font.BOLD);
        plain = getFontMetrics(font);
        bold = getFontMetrics(boldFont);
        rowHeight = plain.getHeight() + 1;
        int y = showHeaders && title != null ? rowHeight : 0;
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = (TextLine) lines.elementAt(i);
            if (line.dirty) {
                line.count = render(line, null, 0);
                line.dirty = false;
            }
            line.startY = y;
            y += line.count * rowHeight;
        }
        boolean atEnd = bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum();
        int shown = Math.max(1, height);
        bar.setValues(atEnd ? Math.max(0, y - shown) : bar.getValue(), shown, 0, Math.max(y, shown));
        bar.setUnitIncrement(rowHeight);
        bar.setBlockIncrement(Math.max(rowHeight, shown - rowHeight));
        bar.setVisible(scrollable);
    }

    Color colorOf(int c) {
        if (showColors && c > 0 && c < TextUtils.palette.length) {
            return TextUtils.palette[c];
        }
        return getForeground() == null ? Color.black : getForeground();
    }

    // Lays out (g == null) or draws one line from y = top; returns its number of rows.
    int render(TextLine line, Graphics g, int top) {
        String s = line.label;
        int n = s.length(), i = 0, x = 2, rows = 1, color = 0, w = textWidth();
        boolean strong = false;
        if (n > 0 && (s.charAt(0) == '\n' || s.charAt(0) == '\b')) {
            if (g != null && highlight && s.charAt(0) == '\n') {
                g.setColor(TextUtils.backgroundColor);
                g.fillRect(0, top, w + 4, line.count * rowHeight);
            }
            i = 1;
        }
        if (g != null && line == selected) {
            g.setColor(Color.gray);
            g.drawRoundRect(1, top, w + 2, line.count * rowHeight - 1, 5, 5);
        }
        while (i < n) {
            char c = s.charAt(i);
            Image img = null;
            if (c == '\u0001' && i + 1 < n) {
                color = s.charAt(i + 1);
                i += 2;
                continue;
            } else if (i + 1 < n && (c == '\u0002' || c == '\t' && s.charAt(i + 1) <= 2)) {
                char k = s.charAt(i + 1);
                i += 2;
                if (k == 1) {
                    strong = true;
                } else if (k == 2) {
                    strong = false;
                    x += plain.charWidth(' ');
                } else if (c == '\u0002' && k >= 14 && i < n) {
                    int ix = s.charAt(i++);
                    if (showIcons && icons != null && ix < icons.length) {
                        img = icons[ix];
                    }
                }
                if (img == null) {
                    continue;
                }
            } else if (c == '\u0005') {
                int e = s.indexOf('\u0005', i + 1);
                if (e < 0) {
                    e = n;
                }
                if (showImages && owner != null) {
                    img = owner.loadImage(s.substring(i + 1, e), true);
                }
                i = e + 1;
                if (img == null) {
                    continue;
                }
            } else if (c == '\n') {
                x = 2;
                rows++;
                i++;
                continue;
            } else if (c < ' ') {
                i++;
                continue;
            }
            if (img != null) {
                int ih = img.getHeight(this), iw = ih > 0 ? img.getWidth(this) * (rowHeight - 2) / ih : rowHeight;
                if (wrapText && x + iw > w && x > 2) {
                    x = 2;
                    rows++;
                }
                if (g != null) {
                    g.drawImage(img, x, top + (rows - 1) * rowHeight + 1, iw, rowHeight - 2, this);
                }
                x += iw + 1;
                continue;
            }
            int e = i + 1;
            if (c != ' ') {
                while (e < n && s.charAt(e) > ' ') {
                    e++;
                }
            }
            FontMetrics m = strong ? bold : plain;
            int ww = m.stringWidth(s.substring(i, e));
            if (wrapText && x + ww > w && x > 2) {
                x = 2;
                rows++;
                if (c == ' ') {
                    i = e;
                    continue;
                }
            }
            while (wrapText && ww > w - x && e - i > 1) {
                // a word wider than the view is split where it overflows
                int k = i + 1;
                while (k < e - 1 && m.stringWidth(s.substring(i, k + 1)) <= w - x) {
                    k++;
                }
                draw(g, s.substring(i, k), x, top + rows * rowHeight, color, strong);
                x = 2;
                rows++;
                i = k;
                ww = m.stringWidth(s.substring(i, e));
            }
            draw(g, s.substring(i, e), x, top + rows * rowHeight, color, strong);
            x += ww;
            i = e;
        }
        return rows;
    }

    void draw(Graphics g, String text, int x, int bottom, int color, boolean strong) {
        if (g != null) {
            g.setColor(colorOf(color));
            g.setFont(strong ? boldFont : font);
            g.drawString(text, x, bottom - plain.getDescent() - 1);
        }
    }

    public synchronized void paint(Graphics g) {
        if (width <= 0 || height <= 0 || font == null) {
            return;
        }
        Graphics b = bufferGraphics(width, height, true);
        b.setColor(getBackground());
        b.fillRect(0, 0, width, height);
        int y0 = scrollable ? -bar.getValue() : 0;
        if (showHeaders && title != null) {
            draw(b, title, 2, y0 + rowHeight, 0, true);
        }
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = (TextLine) lines.elementAt(i);
            int y = y0 + line.startY;
            if (y > height) {
                break;
            }
            if (y + line.count * rowHeight >= 0) {
                render(line, b, y);
            }
        }
        TextUtils.drawBevel(b, 0, 0, scrollable ? width - 16 : width, height, false);
        g.drawImage(bufferImage(), 0, 0, null);
    }

    void select(int y) {
        if (!selectable) {
            return;
        }
        y += scrollable ? bar.getValue() : 0;
        synchronized (this) {
            selected = null;
            for (int i = 0; i < lines.size(); i++) {
                TextLine line = (TextLine) lines.elementAt(i);
                if (y >= line.startY && y < line.startY + line.count * rowHeight) {
                    selected = line;
                }
            }
        }
        repaint();
        BasePanel.fireAction(this);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        repaint();
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        bar.setValue(bar.getValue() + e.getWheelRotation() * 3 * rowHeight);
        repaint();
    }
}
