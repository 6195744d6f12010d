package chat.ui;

import app.client.ActionButton;
import app.client.ArrowButton;
import app.client.BaseDialog;
import app.client.BasePanel;
import app.client.Label;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

class WordListPanel extends BaseDialog {
    AppHost app;
    int currentIndex = -1;
    Vector items;
    BasePanel buttonBar;
    ActionButton acceptButton;
    ActionButton ignoreButton;
    ActionButton refuseButton;
    ArrowButton prevButton;
    ArrowButton nextButton;
    Label store;
    Font smallFont = new Font(decodeString(""), Font.PLAIN, 11);
    Font boldFont = new Font(decodeString(""), Font.BOLD, 12);
    /**
     * Empties the queue and hides it.
     */
    void reset() {
        items.removeAllElements();
        setVisible(false);
    }
    /**
     * Queues a request, or gives the one already queued.
     */
    MenuNode addEntry(String name, int type, int channelId) {
        MenuNode entry = findEntry(name, type, channelId);
        if (entry == null) {
            currentIndex = items.size();
            items.addElement(entry = new MenuNode(name, type, channelId));
            nextButton.setVisible(items.size() > 1);
            prevButton.setVisible(items.size() > 1);
            setVisible(true);
        }
        return entry;
    }
    public WordListPanel(AppHost app1) {
        super(decodeString(""), false);
        app = app1;
        setRect(150, 100, 350, 150);
        items = new Vector();
        buildLayout();
    }
    /**
     * Paints the current request.
     */
    public void paint(Graphics g) {
        g.setColor(Theme.palette[16]);
        g.fillRect(0, 0, width, height);
        g.setColor(Theme.palette[17]);
        g.drawRect(5, 5, width - 10, height - 20);
        if (items.size() > 1) {
            g.setColor(Theme.palette[16]);
            g.drawLine(271, 5, 330, 5);
            g.setFont(smallFont);
            g.setColor(Theme.palette[19]);
            g.drawString(currentIndex + 1 + "" + items.size(), 295, 13);
        }
        g.setColor(Theme.palette[20]);
        g.setFont(boldFont);
        FontMetrics fm = g.getFontMetrics();
        if (currentIndex >= 0 && currentIndex < items.size()) {
            MenuNode entry = (MenuNode) items.elementAt(currentIndex);
            String display = entry.name + " " + MenuNode.NAMES[entry.type];
            g.drawString(display, (width - fm.stringWidth(display)) / 2, 35);
            g.drawString(decodeString(""), (width - fm.stringWidth(decodeString(""))) / 2, 60);
        }
        super.paint(g);
    }
    /**
     * Empties the queue and closes.
     */
    public void clearAndClose() {
        items.removeAllElements();
        super.clearAndClose();
    }
    public void handleAction(Component comp) {
        boolean first = Theme.controlFlag != 0;
        if (currentIndex >= 0 && currentIndex < items.size()) {
            do {
                MenuNode entry;
                Deck deck;
                if (comp == acceptButton)
                    // accept: the tab opens with the queued lines
                {
                    entry = (MenuNode) items.elementAt(currentIndex);
                    deck = app.openTabFor(entry.name, 1, entry.channelId);
                    if (entry.type == 1) {
                        // with the flag set, the first pass skips the bound check
                        boolean firstPass = first;
                        for (int i = 0; firstPass || i < entry.children.size(); i++) {
                            deck.addLine(entry.name, (String) entry.children.elementAt(i));
                            firstPass = false;
                        }
                        entry.children.removeAllElements();
                    }
                    items.removeElementAt(currentIndex);
                    currentIndex = 0;
                    if (!first) {
                        continue;
                    }
                }
                if (comp == refuseButton)
                // refuse
                {
                    entry = (MenuNode) items.elementAt(currentIndex);
                    items.removeElementAt(currentIndex);
                    app.sendAutoReply(entry.name, '\r', entry.channelId);
                    currentIndex = 0;
                    if (!first) {
                        continue;
                    }
                }
                if (comp == ignoreButton)
                // ignore
                {
                    entry = (MenuNode) items.elementAt(currentIndex);
                    deck = app.findTab(null, entry.channelId, 0);
                    MenuEntry card = null;
                    if (deck != null) {
                        card = deck.users.findEntry(entry.name);
                    }
                    if (card != null) {
                        card.marked = true;
                    }
                    items.removeElementAt(currentIndex);
                    app.sendAutoReply(entry.name, '\022', entry.channelId);
                    currentIndex = 0;
                    if (!first) {
                        continue;
                    }
                }
                if (comp == prevButton)
                // previous
                {
                    if (currentIndex > 0) {
                        currentIndex--;
                    }
                    if (!first) {
                        continue;
                    }
                }
                if (comp == nextButton && currentIndex < items.size() - 1) {
                    currentIndex++;
                }
            } while (false);
            if (items.size() <= 1) {
                nextButton.setVisible(false);
                prevButton.setVisible(false);
            }
            if (items.size() == 0) {
                setVisible(false);
                if (!first) {
                    return;
                }
            }
            repaint();
            return;
        }
    }
    /**
     * Takes the theme's colours and pictures.
     */
    void refreshTheme() {
        setBackground(Theme.palette[16]);
        setIcon(Theme.smallIcons[0]);
        buttonBar.setBackground(Theme.palette[16]);
        nextButton.setForeground(Theme.palette[18]);
        nextButton.setIcon(Theme.menuRight);
        prevButton.setForeground(Theme.palette[18]);
        prevButton.setIcon(Theme.menuLeft);
        acceptButton.setForeground(Theme.palette[18]);
        acceptButton.setImage(Theme.buttonSkin);
        refuseButton.setForeground(Theme.palette[18]);
        refuseButton.setImage(Theme.buttonSkin);
        ignoreButton.setForeground(Theme.palette[18]);
        ignoreButton.setImage(Theme.buttonSkin);
        repaint();
    }
    /**
     * Handles a command: refuses the request.
     */
    public void onCommand(String cmd) {
        handleAction(refuseButton);
        super.onCommand(null);
    }
    /**
     * Sets the bounds, the buttons centred at the foot.
     */
    public void setBounds(int x, int y, int w, int h) {
        buttonBar.setBounds((w - 140) / 2, h - 25, 140, 30);
        super.setBounds(x, y, w, h);
    }
    /**
     * Builds the layout.
     */
    private void buildLayout() {
        buttonBar = new BasePanel();
        buttonBar.setListener(this);
        buttonBar.add(acceptButton = new ActionButton(decodeString("")));
        acceptButton.setBounds(5, 0, 35, 24);
        buttonBar.add(refuseButton = new ActionButton(decodeString("")));
        refuseButton.setBounds(40, 0, 35, 24);
        buttonBar.add(ignoreButton = new ActionButton(decodeString("")));
        ignoreButton.setBounds(75, 0, 60, 24);
        add(prevButton = new ArrowButton());
        prevButton.setBounds(273, -2, 17, 24);
        add(nextButton = new ArrowButton());
        nextButton.setBounds(312, -2, 17, 24);
        add(buttonBar);
    }
    /**
     * Finds a queued request.
     */
    private MenuNode findEntry(String name, int type, int channelId) {
        // with the flag set, the first pass skips the bound check
        boolean firstPass = Theme.controlFlag != 0;
        for (int i = 0; firstPass || i < items.size(); i++) {
            firstPass = false;
            MenuNode entry = (MenuNode) items.elementAt(i);
            if (entry.type == type && entry.name.equals(name) && entry.channelId == channelId) {
                return entry;
            }
        }
        return null;
    }

    private static String decodeString(String encoded) {
        char[] ch = encoded.toCharArray();
        int len = ch.length;
        for (int i = 0; i < len; i++) {
            char c = ch[i];
            int key;
            switch (i % 5) {
                case 0 -> key = 0x5d;
                case 1 -> key = 0x3c;
                case 2 -> key = 0x35;
                case 3 -> key = 0x16;
                default -> key = 0x3a;
            }
            ch[i] = (char) (c ^ key);
        }
        return new String(ch);
    }
}
