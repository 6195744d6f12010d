package chat.ui;

import app.client.ArrowButton;
import app.client.BasePanel;
import app.client.Callback;
import app.client.ClientView;
import app.client.MessageList;
import app.client.OptionButton;
import app.client.TextInput;
import app.client.TextUtils;
import app.client.Token;
import app.session.ByteTextDecoder;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/*
 * One chat tab: a room (type 0) or a private talk (type 1), with its title bar, message view,
 * input line, colour and icon pickers, and (rooms) its user list model.
 */
public class Deck extends BasePanel implements ClientView {
    AppHost host;
    int type, channelId, level;
    int roomMode = -1; // -1 for a plain room
    boolean listLent, muted, alert;
    String title, topic, peer, recipient, defaultCommand, statusLine;
    UserList memberList;
    OptionButton tabButton;
    Roster users;
    TextInput inputField;
    ByteTextDecoder session;
    Game game;
    java.awt.Frame window;
    MessageList view;
    BasePanel titleBar;
    ArrowButton closeButton;
    Callback iconBox, colorBox;
    DropDownList iconList;
    ColorPalettePopup colorList;
    MenuItem[] menuItems;
    Vector pending = new Vector();

    public Deck(AppHost host, String name, int type, int channelId, ByteTextDecoder session) {
        this.host = host;
        this.title = name;
        this.type = type;
        this.channelId = channelId;
        this.session = session;
        if (type == 1) {
            peer = name;
        } else {
            users = new Roster(host, this);
            game = host.memberPanel.header;
        }
        memberList = host.memberPanel;
        menuItems = MenuEntry.createMenuItems(host.memberPanel, host.memberPanel);
        tabButton = new OptionButton(name, host.tabBar.tabGroup, false);
        add(iconList = new DropDownList(this));
        add(colorList = new ColorPalettePopup(this, colorBox = new Callback(null, false)));
        add(titleBar = new BasePanel() {
            public void paint(Graphics g) {
                g.setColor(getBackground());
                g.fillRect(0, 0, width, height);
                g.setColor(getForeground());
                g.setFont(Theme.fonts[0]);
                g.drawString(title, 4, 14);
                super.paint(g);
            }
        });
        titleBar.setListener(this);
        titleBar.add(closeButton = new ArrowButton());
        add(view = new MessageList(this));
        view.scrollable = true;
        view.selectable = true;
        add(inputField = new TextInput(false));
        add(colorBox);
        add(iconBox = new Callback(null, false));
        // the view options, as AccountDialog applies them to the open tabs
        titleBar.setVisible(!host.settings.compactOn);
        view.setOptions(host.settings.noColorsOn == false, host.settings.noIconsOn == false, host.settings.noImagesOn == false);
        view.highlight = host.settings.highlightOn;
        refreshTheme();
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        arrange();
    }

    void arrange() {
        int w = width, h = height, top = 0;
        if (titleBar.isVisible()) {
            titleBar.setBounds(0, 0, w, 20);
            closeButton.setBounds(w - 19, 2, 16, 16);
            top = 20;
        }
        if (statusLine != null) {
            top += 18;
        }
        if (memberList != null && memberList.getParent() == this) {
            // the room's user list lent to this private tab
            w -= AppHost.SIDEBAR_WIDTH;
            memberList.setBounds(w, top, AppHost.SIDEBAR_WIDTH, h - top);
        }
        view.setBounds(0, top, w, h - top - 26);
        inputField.setBounds(0, h - 24, w - 50, 24);
        colorBox.setBounds(w - 48, h - 22, 22, 20);
        iconBox.setBounds(w - 24, h - 22, 22, 20);
        colorList.setBounds(w - 94, h - 98, 90, 70);
        iconList.setBounds(w - 130, h - 228, 126, 200);
    }

    public void paint(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
        if (statusLine != null) {
            g.setColor(Theme.palette[24]);
            g.setFont(Theme.fonts[0]);
            g.drawString(statusLine, 4, (titleBar.isVisible() ? 20 : 0) + 13);
        }
        super.paint(g);
    }

    public void handleAction(Component c) {
        if (c == inputField) {
            String text = inputField.getText();
            inputField.setText("");
            sendText(text);
        } else if (c == closeButton) {
            host.closeTab(this);
        } else if (c == iconBox) {
            iconList.setVisible(iconBox.isChecked());
        } else if (c == colorBox) {
            colorList.setVisible(colorBox.isChecked());
        } else if (c == view && view.getSelected() != null) {
            String s = view.getSelected().getLabel();
            if (s.startsWith("\b")) {
                // a link line: its address follows the last system-style mark
                host.chatApplet.openHTMLWindow(s.substring(s.lastIndexOf('\u000b') + 1));
            }
        }
    }

    void sendText(String text) {
        if (session == null || text.length() == 0 || AppHost.containsBlockedWord(text, channelId)) {
            return;
        }
        if (type == 0) {
            session.send('\u0001', TextUtils.packInt(text.length() + 1) + text + '\u0000');
            return;
        }
        String c = TextUtils.xorCipher(text, peer);
        session.send('\u0003', TextUtils.packInt(peer.length() + 1) + peer + '\u0000'
                + TextUtils.packInt(c.length()) + c);
        // the server does not echo private lines: show our own in the same markup as decodeLine
        addLine(host.nick, Token.ESCAPE_BOLD + (host.colorIndex != 0 ? "" + '\u0001' + (char) host.colorIndex : "")
                + host.nick + Token.ESCAPE_BOLD_OFF + '\u0001' + '\u0000' + text);
    }

    // a user chosen in the room's list (Roster.submitSelected): the private talk with them, and the text if any
    void sendMessage(String text) {
        host.openTabFor(recipient, 1, channelId).sendText(text);
    }

    // lines arrive on the connection threads; flush() hands them to the view on each tick
    void addMessage(int at, String from, String msg) {
        pending.addElement(new Object[] {from, msg, Integer.valueOf(at)});
    }

    void addLine(String from, String msg) {
        addMessage(-1, from, msg);
    }

    void print(String s, boolean system) {
        addLine(null, system ? "" + '\u0001' + '\u000b' + s : s);
    }

    void flush() {
        while (pending.size() > 0) {
            Object[] o = (Object[]) pending.elementAt(0);
            pending.removeElementAt(0);
            view.addMessage((String) o[0], (String) o[1], ((Integer) o[2]).intValue());
        }
    }

    void showCode(String from, char code) {
        print(Token.ESCAPE_BOLD + from + Token.ESCAPE_BOLD_OFF, true);
    }

    void showAway(String a, String b) {
        print(TextUtils.mapLetters(b) + '\u0001' + '\u0000' + TextUtils.mapLetters(a), true);
    }

    void setStatusLine(boolean on, String s) {
        statusLine = on ? s : null;
        arrange();
        repaint();
    }

    void setColor(int c, boolean bold, boolean italic) {
        inputField.setForeground(TextUtils.palette[c]);
        inputField.setFont(Theme.fonts[1].deriveFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0)));
    }

    // the user's own rank here (Roster.insertEntry, setRating): the user list's menus follow it, and the room's
    // camera picture starts again after each new list (Roster.run goes on only while roomMode is neither -1 nor 2)
    void setLevel(int l) {
        level = l;
        host.memberPanel.setMode(l);
        if (users != null) {
            users.start();
        }
    }

    void setAlert(boolean b) {
        alert = b && host.activeTab != this;
        tabButton.setForeground(alert ? TextUtils.palette[11] : Theme.palette[23]);
        host.tabBar.repaint();
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
        if (b) {
            setAlert(false);
        }
    }

    void closeWith(String s) {
        host.closeTab(this);
        host.print(s, false);
    }

    void retarget(String n, int c) {
        title = n;
        channelId = c;
        topic = null;
        tabButton.setLabel(n);
        if (users != null) {
            users.reset();
        }
        refresh();
    }

    void openIn(java.awt.Frame w) {
        if (w == null) {
            w = new java.awt.Frame(title);
            w.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    host.closeTab(Deck.this);
                }
            });
        }
        window = w;
        w.add(this);
        w.setSize(400, 300);
        w.setVisible(true);
    }

    // a tab opened in its own window is not shown in the panel or the tab bar
    boolean isDetached() {
        return window != null;
    }

    void refresh() {
        arrange();
        repaint();
        titleBar.repaint();
        host.tabBar.repaint();
    }

    void refreshTheme() {
        setBackground(Theme.palette[0]);
        titleBar.setBackground(Theme.palette[0]);
        titleBar.setForeground(Theme.palette[24]);
        closeButton.setIcon(Theme.tabRight);
        tabButton.setFont(Theme.fonts[2]);
        tabButton.setImages(Theme.optionSkin, Theme.optionSelectedSkin);
        tabButton.setForeground(alert ? TextUtils.palette[11] : Theme.palette[23]);
        colorBox.setImage(Theme.radioImages);
        colorBox.setBackground(Theme.palette[0]);
        iconBox.setImage(Theme.bullets);
        iconBox.setBackground(Theme.palette[0]);
        view.icons = Theme.icons;
        view.setFont(Theme.fonts[1]);
        view.refresh();
        repaint();
    }

    void reset() {
        closeMenu();
        setAlert(false);
    }

    void closeMenu() {
        iconList.setVisible(false);
        colorList.setVisible(false);
        iconBox.setChecked(false);
        colorBox.setChecked(false);
    }

    // an icon picked in the icon list
    void select(int index, boolean focus) {
        inputField.insert(Token.ESCAPE_ICON + (char) index);
        if (focus) {
            inputField.requestFocus();
        }
    }

    // a code picked in a picker (the colour list sends \1 and the colour index)
    void onCode(char code, String arg) {
        inputField.insert("" + code + arg);
    }

    public void dispose() {
        closeMenu(); // the pickers let go of the focus before they go
        if (window != null) {
            window.dispose();
        }
        iconList.dispose();
        colorList.dispose();
        if (users != null && users.thread != null) {
            users.stop();
        }
        view.clear();
        pending.removeAllElements();
        host.tabBar.repaint(); // the tab bar without this tab's button
        super.dispose();
    }

    public Image loadImage(String path, boolean useCache) {
        return Theme.getComponentImage(view, path, false);
    }

    public void applyState(boolean moderated, boolean hidden, boolean lurker, int outlineColor, int outlineWidth) {
    }

    public void drawText(Component target, int style, String text, int x, int y) {
    }
}
