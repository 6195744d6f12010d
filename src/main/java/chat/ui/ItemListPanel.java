package chat.ui;

import app.client.BaseDialog;
import app.client.TextUtils;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;
import unnamed.INTChat;

// the items the server sends (161, 162): a dialog over the chat listing them, with the count
// of those not seen yet
class ItemListPanel extends BaseDialog {
    Vector items = new Vector();
    Vector openDialogs = new Vector(); // the composers open for the items
    int pendingCount, selected = -1;
    boolean expanded;

    AppHost host;

    ItemListPanel(AppHost host) {
        super("", true);
        this.host = host;
        setRect(150, 100, 350, 250);
        host.add(this);
        // a click on an item's row, or Enter on the selected one, opens a composer for it
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = (e.getY() - 27) / 18;     // the rows as paint draws them
                if (e.getY() >= 27 && row < items.size()) {
                    selected = row;
                    compose();
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && selected >= 0 && selected < items.size())
                    compose();
            }
        });
    }

    void compose() {
        ComposeDialog c = new ComposeDialog(host, this, (String) items.elementAt(selected));
        host.add(c);
        openDialogs.addElement(c);
        c.setVisible(true);
        repaint();
    }

    void addItemFromText(String text, boolean pending) {
        items.addElement(text);
        if (pending)
            pendingCount++;
        repaint();
    }

    void clearItems() {
        items.removeAllElements();
        pendingCount = 0;
        selected = -1;
        repaint();
    }

    void setExpanded(boolean open) {
        expanded = open;
        setVisible(open);
    }

    // the close box: the composers opened from the list go with it (their own close box is under the help button)
    public void close(String s) {
        expanded = false;
        super.close(s);
        while (openDialogs.size() > 0)
            ((ComposeDialog) openDialogs.lastElement()).close(null);
    }

    // selects the first item not seen yet
    void showPending() {
        selected = items.size() - pendingCount;
        repaint();
    }

    // after a room is joined: shows the list again if it was open
    void restore() {
        if (expanded)
            setVisible(true);
    }

    void reset() {
        clearItems();
        setVisible(false);
    }

    // on each tick: the items are seen while the list is on screen
    void expireTimers(long now) {
        if (pendingCount > 0 && isShowing()) {
            pendingCount = 0;
            repaint();
        }
    }

    boolean containsItem(String item) {
        return items.contains(item);
    }

    void activateItem(String item) {
        if (!containsItem(item))
            items.addElement(item);
        selected = items.indexOf(item);
        repaint();
    }

    void reportSelection() {
        setExpanded(true);
    }

    // the composer's delete: asks the short-message service to remove message id (its page name is not known)
    void deleteMessage(int id) {
        host.chatApplet.getHTMLPage(host.nextNonce() + id, INTChat.ADDR_BASE_CODE);
    }

    // a record "id;flag;sender;stamp;text", or null
    Message parseItem(String record) {
        String[] f = TextUtils.splitOn(record, ';');
        if (f.length < 5 || f[1].length() != 1)
            return null;
        int start = f[0].length() + f[2].length() + f[3].length() + 5;
        Message m = new Message(f[2], f[3], record.substring(start));
        m.flag = f[1].charAt(0);
        try {
            m.id = Integer.parseInt(f[0]);
        } catch (NumberFormatException e) {
            return null;
        }
        return m;
    }

    // sorts messages by key 0 id, 1 sender, 2 stamp
    void sortItems(Vector v, boolean ascending, int key) {
        for (int i = 1; i < v.size(); i++) {
            Message m = (Message) v.elementAt(i);
            int j = i;
            while (j > 0 && compare((Message) v.elementAt(j - 1), m, key) * (ascending ? 1 : -1) > 0)
                j--;
            v.removeElementAt(i);
            v.insertElementAt(m, j);
        }
    }

    private static int compare(Message a, Message b, int key) {
        if (key == 0)
            return a.id - b.id;
        return key == 1 ? a.sender.compareTo(b.sender) : a.stamp.compareTo(b.stamp);
    }

    void refreshTheme() {
        setBackground(Theme.palette[16]);
        repaint();
    }

    public void paint(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
        g.setFont(Theme.fonts[3]);
        for (int i = 0; i < items.size(); i++) {
            if (i == selected) {
                g.setColor(Theme.palette[17]);
                g.fillRect(5, 27 + 18 * i, width - 10, 18);
            }
            g.setColor(Theme.palette[19]);
            g.drawString((String) items.elementAt(i), 10, 40 + 18 * i);
        }
        super.paint(g);
    }
}
