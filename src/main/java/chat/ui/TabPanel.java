/*
 * Draws a two-tab strip: tab 0 is labelled from the user list's header entry and tab 1 from the
 * room tree's second root, and the tab whose index equals selected gets the highlighted colours
 * and bevel. A mouse press does not change selected by itself. It runs the parent host's action
 * for its user or server button, and select() only stores the index and repaints.
 */
package chat.ui;

import app.client.BasePanel;
import app.client.TextUtils;
import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

// the switcher under the side lists: tab 0 the user list, tab 1 the room tree
class TabPanel extends BasePanel {
    NodeTreePanel tree;
    UserList users;
    int selected;

    TabPanel(NodeTreePanel tree, UserList users) {
        this.tree = tree;
        this.users = users;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    void select(int index) {
        selected = index;
        repaint();
    }

    void refreshTheme() {
        setBackground(Theme.palette[0]);
        repaint();
    }

    // a click on a tab shows its list the way the option buttons do
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            AppHost host = (AppHost) getParent();
            // The left half picks the user button and the right half the server button. With width
            // 200, a press at x=120 sends serverButton. getParent() must be an AppHost or the cast
            // throws ClassCastException.
            host.handleAction(e.getX() < width / 2 ? host.userButton : host.serverButton);
        }
        super.processMouseEvent(e);
    }

    public void paint(Graphics g) {
        // Paints into an off-screen buffer and copies it in one drawImage so the tabs do not
        // flicker.
        Graphics gg = bufferGraphics(width, height, true);
        String[] labels = { users.headerEntry.label, tree.roots[1].label };
        int w = width / 2;
        gg.setFont(Theme.fonts[3]);
        for (int i = 0; i < 2; i++) {
            // Palette slots 16 and 19 are the selected tab's fill and text, and slots 0 and 14 are
            // the other tab's.
            gg.setColor(Theme.palette[i == selected ? 16 : 0]);
            gg.fillRect(i * w, 0, w, height);
            gg.setColor(Theme.palette[i == selected ? 19 : 14]);
            gg.drawString(labels[i], i * w + 6, height - 7);
            TextUtils.drawBevel(gg, i * w, 0, w, height, i == selected);
        }
        g.drawImage(bufferImage(), 0, 0, null);
    }
}
