package chat.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import app.client.ActionButton;
import app.client.ArrowButton;
import app.client.BannerInfo;
import app.client.BasePanel;
import app.client.ButtonGroup;
import app.client.OffscreenBuffer;
import app.client.OptionButton;
import app.client.TextUtils;
import app.client.Token;
import app.session.ByteTextDecoder;
import app.session.ChannelList;
import app.session.ChannelListener;
import codec.Codec;
import codec.Hasher;
import codec.Scrambler;
import unnamed.INTChat;

public final class AppHost extends BasePanel
        implements MouseMotionListener, MouseListener, ChannelListener {
    public static final boolean VERBOSE = true;
    INTChat chatApplet = null;
    ChannelList connection = null;
    static Hasher hasher;
    static Scrambler scrambler;
    Vector tabs;
    Deck activeTab;
    Deck lastTab;
    LinkStatusBar topicBar;
    LoginPanel loginPanel;
    PopupDialog popupDialog;
    WordListPanel requestQueue;
    AccountDialog settings;
    ItemListPanel itemList;
    InputDialog namePrompt;
    NodeTreePanel roomTree;
    UserList memberPanel;
    TabPanel listSwitcher;
    ButtonBar tabBar;
    private ActionButton settingsButton;
    private ActionButton itemsButton;
    private ArrowButton upArrow;
    private ArrowButton downArrow;
    OptionButton userButton;
    OptionButton serverButton;
    OptionButton bothButton;
    OptionButton channelButton;
    int splitY;
    int contentTop;
    boolean embedded;
    boolean restricted = false;
    static final int SIDEBAR_WIDTH = 200;
    boolean throttled = false;
    long throttleStart = 0L;
    long lastSend = 0L;
    int sendCount = 0;
    short sendLimit = 5;
    public int mode = 0;
    public static int pendingMode = 0;
    public boolean painted = false;
    public boolean ready = false;
    public boolean joined = false;
    public static boolean loaded = false;
    boolean modePending = false;
    boolean destroyed = false;
    public BannerInfo banner;
    BasePanel bannerView; // the banner over the chat while its frames last
    public Image backImage;
    public int imageHeight;
    OffscreenBuffer backBuffer;
    OffscreenBuffer frontBuffer;
    static final int[] unfilteredChannels = {127, 62};
    static String[] blockedWords;
    static boolean[][] wordFlags;
    public String nick = "";
    String password = "";
    String nickLower = "";
    public String asciiNick = "";
    long lastStamp = 1L;
    int colorIndex = 0;
    int fontSize = 15;
    boolean nickSet = false;

    public void buildComponents() {
        tabs = new Vector();
        roomTree = new NodeTreePanel(this);
        memberPanel = new UserList(this);
        chatApplet.updateProgress(21);
        listSwitcher = new TabPanel(roomTree, memberPanel);
        requestQueue = new WordListPanel(this);
        chatApplet.updateProgress(22);
        loginPanel = new LoginPanel(this);
        popupDialog = new PopupDialog(this);
        chatApplet.updateProgress(23);
        settings = new AccountDialog(this);
        chatApplet.updateProgress(24);
        itemList = new ItemListPanel(this);
        add(requestQueue);
        add(settings);
        chatApplet.updateProgress(25);
        topicBar = new LinkStatusBar(this);
        tabBar = new ButtonBar(this);
        namePrompt = new InputDialog(this);
        chatApplet.updateProgress(26);
        add(itemsButton = new ActionButton(scramble("")));
        add(settingsButton = new ActionButton(scramble("")));
        add(upArrow = new ArrowButton());
        add(downArrow = new ArrowButton());
        downArrow.setVisible(false);
        ButtonGroup btngroup = new ButtonGroup();
        add(serverButton = new OptionButton(scramble(""), btngroup, false));
        add(userButton = new OptionButton(scramble(""), btngroup, false));
        add(bothButton = new OptionButton(scramble(""), btngroup, true));
        add(channelButton = new OptionButton(scramble(""), btngroup, false));
        frontBuffer = new OffscreenBuffer(this);
        backBuffer = new OffscreenBuffer(this);
    }

    public void tick(final long ms) {
        if (destroyed) {
            return;
        }
        if (!loaded) {
            return;
        }
        topicBar.scrollStep();
        memberPanel.updateHeader();
        connection.onTimer(ms);
        if (!restricted) {
            roomTree.refreshIfDue(ms);
        }
        itemList.expireTimers(ms);
        memberPanel.updateHeader();
        if (throttled && ms - throttleStart > 15000L) {
            throttled = false;
        }
        if (sendCount > 0 && ms - lastSend > 7000L) {
            sendCount = 0;
        }
        if (modePending) {
            modePending = false;
            switchMode(mode);
        }
        if (banner != null && banner.displayFrames > 0) {
            showBanner();
        }
        if (mode != pendingMode) {
            mode = pendingMode;
            applyTheme();
        }
        try {
            for (int ix = 0; ix < tabs.size(); ++ix) {
                ((Deck) tabs.elementAt(ix)).flush();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showTab(final Deck tab) {
        Deck d;
        for (int i = 0; i < tabs.size(); ++i) {
            d = (Deck) tabs.elementAt(i);
            if (!d.isDetached() && d.isVisible() && !d.equals(tab)) {
                d.setVisible(false);
            }
            if (d.type == 0) {
                // give the shared member list back to its channel tab
                if (d.listLent) {
                    d.listLent = false;
                    add(d.memberList);
                    layoutChildren();
                }
            }
        }
        tab.setVisible(true);
        if (tab.type != 0 && settings.embedUserListOn && lastTab != null) {
            lastTab.memberList.setVisible(true);
            lastTab.listLent = true;
            tab.add(lastTab.memberList);
        }
        if (tab.type == 0) {
            topicBar.setMessage(tab.topic, false);
            lastTab = tab;
        }
        tab.setBounds(9, contentTop, width - 228, height - 8 - contentTop);
        activeTab = tab;
        tab.tabButton.setSelected(true);
        if (tab.type != 1) {
            memberPanel.setSession(tab.users);
        }
        tabBar.setStyle(tab.type);
        tab.inputField.requestFocus();
    }

    synchronized void closeAll(final boolean persist) {
        if (tabs == null) {
            return;
        }
        for (int i = 0; i < tabs.size(); ++i) {
            final Deck tab = (Deck) tabs.elementAt(i);
            if (!tab.isDetached() && !persist) {
                remove(tab);
            }
            if (tab.type == 0) {
                roomTree.setCount(tab.channelId, tab.users.size() - 1, chatApplet.getServerTime());
            } else if (tab.type == 1 && tab.session != null) {
                tab.session.send('\u0003',
                        TextUtils.packInt(tab.peer.length() + 1) + tab.peer + '\u0000' + TextUtils.packInt(1) + TextUtils.xorChars('\u000f', tab.peer.charAt(0)));
            }
            tab.dispose();
        }
        tabs.removeAllElements();
        if (!persist) {
            handleAction(serverButton);
            topicBar.setMessage(null, false);
            activeTab = null;
            layoutTabs();
        }
    }

    public void setNick(String n, final String p) {
        if (n != null && n.length() > 0) {
            nick = n;
            nickLower = nick.toLowerCase();
            nickSet = true;
        }
        if (p != null) {
            password = TextUtils.unhexDecode(p);
        }
        if (loginPanel != null) {
            loginPanel.nameField.setText(nick);
        }
    }

    public void mouseReleased(final MouseEvent e) {
    }

    static boolean containsBlockedWord(final String msg, final int channelId) {
        if (channelId == AppHost.unfilteredChannels[0]) {
            return false;
        }
        if (channelId == AppHost.unfilteredChannels[1]) {
            return false;
        }
        if (AppHost.blockedWords == null) {
            return false;
        }
        for (int i = 0; i < AppHost.blockedWords.length; ++i) {
            final int ix = msg.indexOf(AppHost.blockedWords[i], 0);
            if (ix >= 0) {
                if (!AppHost.wordFlags[i][0] || ix <= 0
                        || msg.charAt(ix - 1) == ' ') {
                    final int ml = AppHost.blockedWords[i].length();
                    if (!AppHost.wordFlags[i][1] || ix >= msg.length() - ml
                            || msg.charAt(ix + ml) == ' ') {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void print(String msg, final boolean action) {
        if (activeTab != null) {
            activeTab.print(msg, action);
        } else if (action) {
            openTabFor(scramble(""), 1, -11).print(msg, action);
        }
    }

    void routeMessage(final String from, String msg, final int channelID) {
        if (embedded) {
            return;
        }
        int ix = -1;
        Deck tab = findTab(from, channelID, 1);
        if (tab != null) {
            ix = msg.indexOf(scramble(""));
            if (ix < 0) {
                ix = 0;
            }
            tab.addMessage(ix, from, msg);
        } else {
            if (settings.soundOn) {
                try {
                    Toolkit.getDefaultToolkit().beep();
                } catch (Exception ex) {
                }
            }
            MenuEntry ucard = null;
            tab = findTab(null, channelID, 0);
            if (tab != null) {
                ucard = tab.users.findEntry(from);
            }
            if (ucard != null && ucard.kind == 4) {
                tab = openTabFor(from, 1, channelID);
                tab.addLine(from, msg);
            } else if (ucard != null
                    && (ucard.marked || memberPanel.isIgnored(ucard.label))) {
                sendAutoReply(from, '\u0012', channelID);
            } else if (settings.away && !settings.queueOn) {
                sendAutoReply(from, '\u0010', channelID);
            } else if (settings.limitPrivateOn && countTabs(1) >= settings.maxPrivate) {
                sendAutoReply(from, '\u0011', channelID);
            } else if (settings.queueOn) {
                requestQueue.addEntry(from, 1, channelID).addChild(msg);
            } else {
                ix = tab != null ? tab.level : settings.level;
                tab = openTabFor(from, 1, channelID);
                tab.setLevel(ix);
                tab.addLine(from, msg);
            }
        }
        if (tab != null && tab.type == 1) {
            tab.setAlert(true);
        }
    }

    public void onCode(final char code, final int channelID) {
        if (!isVisible()) {
            setVisible(true);
        }
        if (destroyed) {
            return;
        }
        switch (code) {
            case '\u0011': {
                final Deck tab = findTab(null, channelID, -1);
                if (tab != null) {
                    final int lastCount = tabs.size();
                    tab.closeWith(scramble(""));
                    if (lastCount == 1) {
                        resetState();
                    }
                }
                return;
            }
            case ' ': {
                loginPanel.setVisible(false);
                popupDialog.setMode(3);
                return;
            }
            case '!': {
                loginPanel.setVisible(false);
                if (activeTab == null) {
                    resetState();
                } else if (activeTab.channelId != channelID && channelID != -1) {
                    final Deck tab = findTab(null, channelID, -1);
                    if (tab != null) {
                        tab.print(scramble(""), true);
                    }
                } else {
                    handleAction(serverButton);
                    popupDialog.setMode(2);
                }
                return;
            }
        }
        if (loginPanel.isVisible() || tabs.size() == 0) {
            loginPanel.showCode(code);
            return;
        }
        switch (code) {
            case '\0': {
                print(scramble(""), true);
                break;
            }
            case '\u0001': {
                print(scramble(""), true);
                break;
            }
            case '\u0002': {
                print(scramble(""), true);
                break;
            }
            case '\u0003': {
                print(scramble(""), true);
                break;
            }
            case '\u0004': {
                print(scramble(""), true);
                break;
            }
            case '\u0005': {
                print(scramble(""), true);
                throttled = true;
                throttleStart = System.currentTimeMillis();
                break;
            }
            case '\u0006': {
                print(scramble(""), true);
                break;
            }
            case '\u0007': {
                print(scramble(""), true);
                break;
            }
            case '\b': {
                loginPanel.passwordField.setText(password);
                loginPanel.showCode(code);
                break;
            }
            case '\t': {
                print(scramble(""), true);
                break;
            }
            case '\n': {
                print(scramble(""), true);
                break;
            }
            case '\f': {
                print(scramble(""), true);
                break;
            }
            case '\r': {
                print(scramble(""), true);
                break;
            }
            case '\u000e': {
                print(scramble(""), true);
                break;
            }
            case '\u000f': {
                print(scramble(""), true);
                break;
            }
            case '\u0010': {
                print(scramble(""), true);
                connection.closeAll();
                break;
            }
            case '!': {
                print(scramble(""), true);
                break;
            }
            case '#':
                popupDialog.showMessagePrompt(scramble("") + ByteTextDecoder.getVersion() + scramble(""), scramble(""));
                break;
            default:
                return;
        }
    }

    public void handleKeyChar(final char c) {
        onCode(c, -1);
    }

    String buildPasswordLogin(final String roomName, final ByteTextDecoder decoder) {
        final String name = TextUtils.toAscii(roomName);
        final String key = scrambler.derive(decoder.keyBytes, password);
        return TextUtils.packInt(asciiNick.length() + 2) + '\u0001' + asciiNick + '\u0000'
                + TextUtils.packInt(name.length() + 1) + name + '\u0000'
                + TextUtils.packInt(key.length()) + key + TextUtils.packInt(decoder.header.length())
                + decoder.header + TextUtils.packInt(ByteTextDecoder.VERSION.length())
                + ByteTextDecoder.VERSION + TextUtils.packInt(4)
                + (char) (settings.familyIndex + 1) + (char) colorIndex
                + '1' + '1';
    }

    String encodeStyle() {
        return "" + (char) (settings.familyIndex + 1) + (char) colorIndex
                + '1' + '1';
    }
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(final MouseEvent e) {
        setCursor(Cursor.getDefaultCursor());
    }

    String decodeLine(String from, final boolean ciphered) {
        boolean func = false;
        boolean colored = false;
        final int sep = from.indexOf(0, 1);
        if (sep <= 1) {
            return null;
        }
        String nick = from.substring(1, sep);
        final char f = nick.charAt(0);
        if (f < '\u000e') {
            if (f == '\u0001') {
                func = true;
            }
            nick = nick.substring(1);
        }
        String result = Token.ESCAPE_BOLD;
        if (from.charAt(0) > '\u0001') {
            colored = true;
            result = result + "" + '\u0001' + (char) (from.charAt(0) - '\u0001');
        }
        if (func) {
            result = result + scramble("");
        }
        result = result + TextUtils.mapLetters(nick);
        if (ciphered) {
            from = TextUtils.mapLetters(TextUtils.xorCipher(from.substring(sep + 1), asciiNick));
        } else {
            from = TextUtils.mapLetters(from.substring(sep + 1));
        }
        if (from.charAt(0) == '\u0007') {
            final char last = nick.charAt(nick.length() - 1);
            if (last == ':' || last == ';') {
                result = result + scramble("");
            }
            result = result + " " + Token.ESCAPE_BOLD_OFF;
            from = from.substring(1);
        } else {
            result = result + scramble("") + Token.ESCAPE_BOLD_OFF;
        }
        if (colored) {
            result = result + "" + '\u0001' + '\u0000';
        }
        if (from.charAt(0) == '\u0013') {
            return result + wrapHtml(from.substring(1));
        }
        return result + from;
    }

    public void handleAction(final Component btn) {
        if (btn == itemsButton) {
            itemList.setExpanded(true);
            if (settings.level == 0) {
                showGuestPrompt();
            }
            return;
        }
        if (btn == settingsButton) {
            settings.setVisible(true);
            return;
        }
        if (btn == downArrow) {
            popupDialog.setMode(0);
            loginPanel.setVisible(false);
            return;
        }
        if (btn == upArrow) {
            popupDialog.setMode(1);
            loginPanel.setVisible(false);
            return;
        }
        boolean showSrv = false;
        boolean showUsr = false;
        boolean showRoom = false;
        if (btn == userButton) {
            showUsr = true;
        } else if (btn == channelButton) {
            showRoom = true;
        } else if (!restricted && btn == serverButton) {
            showSrv = true;
        } else if (btn == bothButton) {
            showSrv = true;
            showUsr = true;
        }
        if (showUsr || showSrv || showRoom) {
            roomTree.setVisible(showSrv);
            memberPanel.setExpanded(showRoom);
            memberPanel.setVisible(showUsr || showRoom);
            listSwitcher.select(showRoom ? 0 : (showUsr ? 0 : 1));
            if (showUsr && showSrv) {
                bothButton.setSelected(true);
            } else if (showRoom && !channelButton.isSelected()) {
                channelButton.setSelected(true);
            } else if (showUsr && !userButton.isSelected()) {
                userButton.setSelected(true);
            } else if (showSrv && !serverButton.isSelected()) {
                serverButton.setSelected(true);
            }
            layoutChildren();
        }
    }

    void showGuestPrompt() {
        popupDialog.setMode(6);
    }
    public void setBounds(final int x, final int y, final int w, final int h) {
        super.setBounds(x, y, w, h);
        if (!painted) {
            loginPanel.setBounds((w - 348) / 2, (h - 170) / 2, 348, 170);
            repaint();
            return;
        }
        loginPanel.setBounds((w - 530) / 2, (h - 170) / 2, 348, 170);
        namePrompt.setBounds(w - 200 - 245, h - 160, 200, 85);
        listSwitcher.setBounds(w - 209, h - 60, SIDEBAR_WIDTH, 23);
        if (!embedded) {
            topicBar.setBounds(0, 0, w - 214, 29);
            upArrow.setBounds(w - 31, h - 31, 23, 23);
            downArrow.setBounds(w - 31, h - 31, 23, 23);
            itemsButton.setBounds(w - SIDEBAR_WIDTH - 9, h - 31, 88, 23);
            settingsButton.setBounds(w - SIDEBAR_WIDTH - 9 + 88, h - 31, 88, 23);
            if (!restricted) {
                serverButton.setBounds(w - 215, 2, 53, 26);
                userButton.setBounds(w - 162, 2, 53, 26);
                bothButton.setBounds(w - 109, 2, 53, 26);
                channelButton.setBounds(w - 56, 2, 53, 26);
                splitY = 2 * h / 5;
            }
        }
        tabBar.layoutItems(w - 228);
        layoutTabs();
        layoutChildren();
        repaint();
    }

    void layoutChildren() {
        if (memberPanel.header.isExpanded() && splitY > height - 110 - 175) {
            splitY = height - 110 - 175;
        }
        if (embedded) {
            memberPanel.setBounds(width - 209, 9, SIDEBAR_WIDTH, height - 18);
            return;
        }
        if (restricted) {
            memberPanel.setBounds(width - 209, 9, SIDEBAR_WIDTH, height - 83);
            return;
        }
        if (memberPanel.isVisible() && roomTree.isVisible()) {
            memberPanel.setBounds(width - 209, splitY, SIDEBAR_WIDTH, height - splitY - 64);
            roomTree.setBounds(width - 209, 30, SIDEBAR_WIDTH, splitY - 33);
            memberPanel.checkLayout();
        } else if (memberPanel.isVisible()) {
            memberPanel.setBounds(width - 209, 30, SIDEBAR_WIDTH, height - 94);
            memberPanel.checkLayout();
        } else if (roomTree.isVisible()) {
            roomTree.setBounds(width - 209, 30, SIDEBAR_WIDTH, height - 94);
        }
    }

    Deck findTab(final String title, final int channelID, final int type) {
        for (int i = 0; i < tabs.size(); ++i) {
            final Deck tab = (Deck) tabs.elementAt(i);
            if (channelID == -1 || tab.channelId == channelID) {
                if (type == -1 || tab.type == type) {
                    if (title == null || title.length() == 0
                            || tab.title.equalsIgnoreCase(title)) {
                        return tab;
                    }
                }
            }
        }
        return null;
    }

    String wrapHtml(final String html) {
        return Token.ESCAPE_BOLD + '\u0001' + '\u000b'
                + TextUtils.mapLetters(chatApplet.getHTMLPage(scramble("") + html,
                INTChat.ADDR_BASE_CODE));
    }

    void closeTab(final Deck tab) {
        if (tab.equals(activeTab)) {
            activeTab = null;
        }
        tabs.removeElement(tab);
        if (tab.session != null) {
            if (tab.type == 0) {
                tab.session.send('P');
            } else if (tab.type == 1 && !tab.title.equals(nick)) {
                char ch = '\u000e';
                if (tab.session.refCount == 1) {
                    ch = '\u000f';
                }
                tab.session.send('\u0003',
                        TextUtils.packInt(tab.peer.length() + 1) + tab.peer + '\u0000'
                                + TextUtils.packInt(1) + TextUtils.xorChars(ch,
                        tab.peer.charAt(0)));
            }
            tab.session.refCount--;
        }
        if (!tab.isDetached()) {
            removeFromView(tab);
        }
        if (tab.type == 0) {
            roomTree.setCount(tab.channelId, tab.users.size() - 1, chatApplet.getServerTime());
        }
        if (findTab(null, -1, 1) == null && tab.session != null) {
            tab.session.send('\u0007');
        }
        tab.dispose();
    }

    void removeFromView(final Deck tab) {
        tab.tabButton.setSelected(false);
        // the first tab still shown inside this panel takes over
        Deck next = null;
        for (int i = 0; i < tabs.size(); ++i) {
            next = (Deck) tabs.elementAt(i);
            if (!next.isDetached()) {
                break;
            }
        }
        if (next != null && !next.isDetached()) {
            showTab(next);
        }
        remove(tab);
    }

    public void layoutTabs() {
        if (!loaded) {
            loginPanel.nameField.requestFocus();
            return;
        }
        if (!embedded) {
            contentTop = topicBar.isVisible() ? 29 : 7;
            tabBar.setBounds(9, contentTop, width - 228, tabBar.getBarHeight());
            if (tabBar.isVisible()) {
                contentTop += tabBar.getBarHeight();
            }
        } else {
            contentTop = 9;
        }
        for (int i = 0; i < tabs.size(); ++i) {
            final Deck tab = (Deck) tabs.elementAt(i);
            if (!tab.isDetached()) {
                tab.setBounds(9, contentTop, width - 228, height - 8 - contentTop);
            }
        }
    }

    void activateTab(final Deck tab) {
        activeTab = tab;
        chatApplet.jsFunction(scramble(""), null);
    }

    void sendAutoReply(final String token, char xorKey, final int channelID) {
        if (!throttled && sendCount < sendLimit) {
            lastSend = System.currentTimeMillis();
            ++sendCount;
            final String t = TextUtils.toAscii(token);
            connection.broadcastText('\u0003',
                    TextUtils.packInt(t.length() + 1) + t + '\u0000'
                            + TextUtils.packInt(1)
                            + TextUtils.xorChars(xorKey, t.charAt(0)),
                    channelID);
            if (findTab(null, -1, 1) == null) {
                connection.broadcastCode('\u0007', channelID);
            }
        }
    }

    String buildHeader(final ByteTextDecoder c) {
        String rand = asciiNick;
        for (int len = 32 - rand.length(), i = 0; i < len; ++i) {
            int ch = TextUtils.random.nextInt();
            ch %= 128;
            if (ch < 0) {
                ch = -ch;
            }
            rand = rand + (char) ch;
        }
        return TextUtils.xorAlternating(rand, c.keyBytes[2], c.keyBytes[6]);
    }

    public void mouseDragged(final MouseEvent e) {
        final int y = e.getY();
        if (e.getX() >= width - 205 && y >= 80 && y <= height - 110) {
            if (memberPanel.header.isExpanded() && y > height - 110 - 175) {
                return;
            }
            splitY = y;
            layoutChildren();
        }
    }
    public void mouseClicked(final MouseEvent e) {}
    public void mousePressed(final MouseEvent e) {}

    String buildLogin(final String roomName, final ByteTextDecoder decoder) {
        final String name = TextUtils.toAscii(roomName);
        final String key = scrambler.derive(decoder.keyBytes, password);
        return TextUtils.packInt(asciiNick.length() + 1) + asciiNick + '\u0000'
                + TextUtils.packInt(name.length() + 1) + name + '\u0000'
                + TextUtils.packInt(key.length()) + key + TextUtils.packInt(decoder.header.length())
                + decoder.header + TextUtils.packInt(ByteTextDecoder.VERSION.length())
                + ByteTextDecoder.VERSION + TextUtils.packInt(4)
                + (char) (settings.familyIndex + 1) + (char) colorIndex
                + '1' + '1';
    }

    public AppHost(final INTChat chatApplet) {
        this.chatApplet = chatApplet;
        chatApplet.updateProgress(14);
        if (AppHost.scrambler == null) {
            AppHost.scrambler = new Scrambler();
        }
        chatApplet.updateProgress(16);
        if (AppHost.hasher == null) {
            AppHost.hasher = new Hasher();
        }
        chatApplet.updateProgress(17);
        connection = new ChannelList(this, INTChat.getServerHost());
        chatApplet.updateProgress(18);
        final String s = chatApplet.getParameter(scramble(""));
        restricted = embedded = s != null && (s.equals(scramble("")) || s.equals(""));
        if (!embedded) {
            final String c = chatApplet.getParameter(scramble(""));
            restricted = c != null && (c.equals(scramble("")) || c.equals(""));
        }
    }

    public void mouseMoved(final MouseEvent e) {
        if (!restricted && e.getX() > width - 205
                && e.getY() >= splitY - 2 && e.getY() <= splitY + 2) {
            setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    void resetState() {
        ready = false;
        handleAction(serverButton);
        settings.setOffline(true);
        requestQueue.reset();
        closeAll(false);
        memberPanel.resetEntries();
        roomTree.clearChildren();
        // incoming events are ignored while the login data is cleared
        destroyed = true;
        nickLower = "";
        password = "";
        asciiNick = "";
        nick = "";
        colorIndex = 0;
        connection.closeAll();
        settings.setMode(0, -1);
        settings.resetStyle();
        itemList.reset();
        destroyed = false;
        showLoginPanels();
        upArrow.setVisible(true);
        downArrow.setVisible(false);
    }

    void clearTabs() {
        for (int i = 0; i < tabs.size(); ++i) {
            final Deck tab = (Deck) tabs.elementAt(i);
            if (tab.users != null) {
                tab.users.reset();
            }
        }
        requestQueue.reset();
        settings.setOffline(true);
        connection.refreshAll();
    }
    public void paint(final Graphics g) {
        if (!painted) {
            return;
        }
        int top = 0;
        if (!restricted && !embedded) {
            top = 21;
        }
        Theme.drawFrame(g, Theme.frameEdgesA, 0, 0, width - 211, height);
        Theme.drawFrame(g, Theme.frameEdgesB, width - 219, top, 219, height - top);
        for (int y = 24; y < height - 24; y += 24) {
            g.drawImage(Theme.sideTabs[1], width - 219, y, null);
        }
        g.drawImage(Theme.sideTabs[2], width - 219, height - 24, null);
        g.drawImage(Theme.sideTabs[0], width - 219, 0, null);
        g.setColor(Theme.palette[1]);
        g.fillRect(width - 209, 40, SIDEBAR_WIDTH, height - 71);
        g.fillRect(width - 34, height - 31, 3, 23);
        g.drawImage(Theme.frameEdgesB[5], width - 9, 25, null);
        g.setColor(Theme.palette[21]);
        g.fillRect(width - 219, 0, 219, 21);
        super.paint(g);
    }

    // the banner that run() hands in: at its offsets over the chat, a click opens its link; gone after its frames
    void showBanner() {
        if (bannerView == null) {
            add(bannerView = new BasePanel() {
                public void paint(Graphics g) {
                    g.drawImage(banner.image, 0, 0, this);
                }
            }, 0);
            bannerView.setBounds(banner.offsetX, banner.offsetY, banner.image.getWidth(null), banner.image.getHeight(null));
            bannerView.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    chatApplet.openHTMLWindow(banner.linkUrl);
                }
            });
        }
        if (--banner.displayFrames == 0) {
            remove(bannerView);
        }
    }

    public void setMode(final int mode) {
        this.mode = mode;
        AppHost.pendingMode = mode;
        modePending = true;
    }

    public void switchMode(final int mode) {
        loaded = false;
        this.mode = mode;
        AppHost.pendingMode = mode;
        settings.setStatus(scramble(""));
        final Image img = Theme.getRequestImage(this.mode);
        if (img != null) {
            settings.setStatus(scramble(""));
            Theme.sliceSheet(img);
            settings.setStatus(scramble(""));
            Theme.waitForImages();
            settings.setStatus(scramble(""));
            Theme.loadPalette(this.mode);
            settings.setStatus(scramble(""));
            applyTheme();
            settings.setStatus(null);
        } else {
            settings.setStatus(scramble(""));
        }
        loaded = true;
    }

    public void destroy() {
        destroyed = true;
        closeAll(true);
        if (connection != null) {
            connection.closeAll();
            connection = null;
        }
        if (requestQueue != null) {
            requestQueue.clearAndClose();
            requestQueue = null;
        }
        if (settings != null) {
            settings.dispose();
            settings = null;
        }
        if (itemList != null) {
            itemList.dispose();
            itemList = null;
        }
        if (backBuffer != null) {
            backBuffer.release();
            backBuffer = null;
        }
        if (frontBuffer != null) {
            frontBuffer.release();
            frontBuffer = null;
        }
        if (memberPanel != null) {
            memberPanel.dispose();
            memberPanel = null;
        }
        super.destroy();
    }

    void login(final String roomName, final int channelId, final String nick,
                 final String password) {
        this.nick = nick;
        this.nickLower = nick.toLowerCase();
        this.asciiNick = TextUtils.toAscii(nick);
        this.password = password;
        final ByteTextDecoder source = connection.findChannel(channelId);
        if (source == null || source.keyBytes == null) {
            System.out.println(scramble(""));
            upArrow.setVisible(false);
            downArrow.setVisible(true);
            return;
        }
        source.header = buildHeader(source);
        if (ready) {
            source.send('\u0000', buildLogin(roomName, source));
        } else if (password.length() == 0 || channelId == 155) {
            ready = true;
            settings.setMode(0, -1);
            start();
        } else {
            source.send('\u0000', buildPasswordLogin(roomName, source));
        }
        upArrow.setVisible(false);
        downArrow.setVisible(true);
    }

    public void onText(final int type, String msg,
                       final ByteTextDecoder source) {
        if (destroyed) {
            return;
        }
        try {
            final int cid = source.getId();
            boolean handled = true;
            switch (type) {
                case 138: {
                    if (!isVisible()) {
                        setVisible(true);
                    }
                    source.keyBytes = TextUtils.toKeyBytes(msg);
                    final ListEntry card = roomTree.findById(cid);
                    loginPanel.setTarget(card.label, cid, card.port);
                    if (nick.length() == 0) {
                        loginPanel.setVisible(true);
                    } else {
                        login(card.label, cid, nick, password);
                    }
                    break;
                }
                case 150: {
                    onCode(msg.charAt(0), cid);
                    break;
                }
                case 156: {
                    memberPanel.loadEntries(msg);
                    break;
                }
                case 163: {
                    memberPanel.updateEntryState(msg, true);
                    break;
                }
                case 159: {
                    memberPanel.updateEntryState(msg, false);
                    break;
                }
                case 157: {
                    memberPanel.parseEntries(msg, true);
                    break;
                }
                case 158: {
                    memberPanel.parseEntries(msg, false);
                    break;
                }
                case 162: {
                    if (!embedded) {
                        if (msg.charAt(0) == '\u0001') {
                            itemList.addItemFromText(msg.substring(1, msg.length() - 2), true);
                        } else if (msg.charAt(0) == '\u0003') {
                            itemList.clearItems();
                        } else if (msg.charAt(0) == '\u0002') {
                            settings.setPhone(msg.substring(1), true);
                            print(scramble(""), false);
                        }
                    }
                    break;
                }
                case 161: {
                    source.send('^', msg.substring(0, 4));
                    itemList.addItemFromText(msg.substring(5, msg.length() - 2), true);
                    break;
                }
                case 181: {
                    print(scramble("") + TextUtils.mapLetters(msg), true);
                    break;
                }
                case 179:
                    break;
                case 149: {
                    if (!ready) {
                        start();
                    }
                    ready = true;
                    if (!painted) {
                        Thread.sleep(10L);
                    }
                    if (msg.length() > 0) {
                        settings.loadSettings(msg);
                        settings.setMode(msg.charAt(1), -1);
                    }
                    loginPanel.setVisible(false);
                    break;
                }
                case 135: {
                    loginPanel.setVisible(false);
                    openTabFor(roomTree.findById(cid).label, 0, cid).topic = TextUtils.mapLetters(msg);
                    final ByteTextDecoder s = connection.findChannel(cid);
                    s.open = true;
                    if (s.refCount == 0) {
                        s.refCount = 1;
                    }
                    topicBar.setMessage(TextUtils.mapLetters(msg), true);
                    tabBar.layoutItems(tabBar.width - 20);
                    settings.setOffline(false);
                    break;
                }
                case 133: {
                    final int p = msg.indexOf(0, 1);
                    final String from = TextUtils.mapLetters(msg.substring(1, p));
                    if (p < 1 || p > msg.length() - 2) {
                        break;
                    }
                    if (msg.length() < p + 3) {
                        final char ch = TextUtils.xorChars(msg.charAt(p + 1), asciiNick.charAt(0));
                        if (ch >= '\r' && ch <= '\u0012') {
                            final Deck tab = findTab(from, cid, 1);
                            if (tab != null) {
                                tab.showCode(from, ch);
                            }
                            return;
                        }
                    }
                    routeMessage(from, decodeLine(msg, true), cid);
                    break;
                }
                case 139: {
                    // a batch of length-prefixed messages
                    while (msg.length() > 2) {
                        int len = TextUtils.readInt(msg, 0, 2);
                        if (len > msg.length()) {
                            len = msg.length();
                        }
                        if (TextUtils.traceEnabled) {
                            TextUtils.printLabeled(scramble("") + len + scramble("") + (int) msg.charAt(2) + scramble("")
                                    + msg.substring(3, len) + scramble(""), msg.substring(3, len));
                        }
                        onText(msg.charAt(2), msg.substring(3, len), source);
                        msg = msg.substring(len);
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return;
            }
            final Deck host = findTab(null, cid, 0);
            if (host == null || host.users == null) {
                return;
            }
            handled = true;
            switch (type) {
                case 131: {
                    loginPanel.setVisible(false);
                    String topic = TextUtils.mapLetters(msg);
                    if (topic.length() > 0 && topic.charAt(topic.length() - 1) == '\u0000') {
                        topic = topic.substring(0, topic.length() - 1);
                    }
                    host.addLine(null, "" + '\u0001' + '\u000b' + scramble("")
                            + '\u0001' + '\u0000'
                            + topic);
                    if (!joined) {
                        joined = true;
                        if (chatApplet.getParameter(scramble("")) != null) {
                            chatApplet.openHTMLWindow(chatApplet.getParameter(scramble("")));
                        }
                    } else if (itemList.pendingCount > 0 && !embedded) {
                        popupDialog.setMode(5);
                        itemList.showPending();
                    }
                    if (colorIndex != 0) {
                        host.setColor(colorIndex, false, false);
                    }
                    if (!embedded) {
                        itemList.restore();
                    }
                    break;
                }
                case 132: {
                    host.users.reset();
                    host.users.parseEntries(msg, false, false);
                    roomTree.setCount(host.channelId, host.users.size(), chatApplet.getServerTime());
                    break;
                }
                case 178: {
                    host.users.setPendingData(msg);
                    break;
                }
                case 177: {
                    if (host.channelId == 155) {
                        host.users.setCountFromText(msg);
                        roomTree.setCount(host.channelId, host.users.size(), chatApplet.getServerTime());
                    }
                    break;
                }
                case 148: {
                    host.users.parseEntries(msg, false, true);
                    roomTree.setCount(host.channelId, host.users.size(), chatApplet.getServerTime());
                    break;
                }
                case 128: {
                    host.users.parseEntries(msg, host.channelId != 155 && settings.joinLinesOn, false);
                    roomTree.setCount(host.channelId, host.users.size(), chatApplet.getServerTime());
                    break;
                }
                case 130: {
                    host.users.removeEntries(TextUtils.mapLetters(msg), host.channelId != 155 && settings.joinLinesOn);
                    roomTree.setCount(host.channelId, host.users.size(), chatApplet.getServerTime());
                    break;
                }
                case 129: {
                    final int p = msg.indexOf(0, 1);
                    if (p < 0) {
                        break;
                    }
                    String from = TextUtils.mapLetters(msg.substring(1, p));
                    if (from.charAt(0) <= '\u0002') {
                        from = from.substring(1);
                    }
                    if (host.channelId == 155 && host.roomMode == -1 || host.users.isIgnored(from)) {
                        break;
                    }
                    final String counter = decodeLine(msg, false);
                    int at = counter.indexOf(scramble(""));
                    if (at < 0) {
                        at = -1;
                    }
                    if (counter != null) {
                        if (counter.toLowerCase().indexOf(nickLower, at) >= 0) {
                            host.addMessage(at, from, '\n' + counter);
                        } else {
                            host.addMessage(at, from, counter);
                        }
                    }
                    if (msg.charAt(1) == '\u0002') {
                        source.notify = false;
                    }
                    break;
                }
                case 134: {
                    host.users.setRating(TextUtils.mapLetters(msg.substring(0, msg.length() - 2)), msg.charAt(msg.length() - 1));
                    break;
                }
                case 137: {
                    host.users.setAway(TextUtils.mapLetters(msg.substring(1, msg.indexOf(0, 1))),
                            msg.charAt(0) != '\u0000');
                    break;
                }
                case 140: {
                    host.users.setIcon(TextUtils.mapLetters(msg.substring(1, msg.length() - 1)), msg.charAt(0));
                    break;
                }
                case 172:
                case 175: {
                    host.users.updateFlags(TextUtils.mapLetters(msg.substring(0, msg.length() - 1)), true, false);
                    break;
                }
                case 173: {
                    host.users.updateFlags(TextUtils.mapLetters(msg.substring(0, msg.length() - 1)), false, false);
                    break;
                }
                case 176: {
                    host.users.updateFlags(TextUtils.mapLetters(msg.substring(0, msg.length() - 1)), false, true);
                    break;
                }
                case 136: {
                    host.users.parseHeader(msg);
                    break;
                }
                case 141: {
                    final int i2x = msg.indexOf('\u0000');
                    settings.away = true;
                    connection.setRefreshPending(true);
                    host.showAway(msg.substring(i2x + 1), msg.substring(0, i2x));
                    break;
                }
                case 144: {
                    int at = msg.indexOf(scramble(""));
                    if (at < 0) {
                        at = 0;
                    }
                    host.addMessage(at, null, TextUtils.mapLetters(msg));
                    break;
                }
                case 145: {
                    if (msg.charAt(0) != '\u0000') {
                        host.setStatusLine(true, TextUtils.mapLetters(msg.substring(1, msg.length() - 1)));
                    } else {
                        host.setStatusLine(false, null);
                    }
                    break;
                }
                case 152: {
                    host.setStatusLine(true, TextUtils.mapLetters(msg.substring(0, msg.indexOf(0))));
                    break;
                }
                case 151: {
                    if (msg.charAt(0) != '\u0000') {
                        host.muted = false;
                    } else {
                        host.muted = true;
                    }
                    break;
                }
                case 164: {
                    final String topic = TextUtils.mapLetters(msg.substring(1, msg.length() - 1));
                    if (msg.charAt(0) == '\u0002') {
                        chatApplet.openHTMLWindow(topic);
                    } else if (msg.charAt(0) == '\u0003') {
                        host.addLine(null, "" + '\b' + Token.ESCAPE_BOLD + '\u0001' + '\n'
                                + scramble("") + '\u0001' + '\u000b' + topic);
                    } else if (msg.charAt(0) == '\u0005') {
                        final int c = msg.charAt(1);
                        final int cr = msg.charAt(c + 2);
                        final int cg = msg.charAt(c + cr + 3);
                        final String link = topic.substring(1, c + 1);
                        final String line1 = topic.substring(c + 2, c + cr + 2);
                        final String line2 = topic.substring(c + cr + 3, c + cr + 3 + cg);
                        popupDialog.showPrompt(link, line1, line2);
                    } else if (msg.charAt(0) == '\u0004') {
                        popupDialog.showNotice(topic);
                    }
                    break;
                }
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return;
            }
            if (host.game != null) {
                switch (type) {
                    case 142:
                        host.game.invite(TextUtils.mapLetters(msg.substring(5, msg.indexOf(0, 5))),
                                decodeLine(msg.substring(4), false), TextUtils.readInt(msg, 0, 4),
                                msg.charAt(5) == '\u0001');
                        return;
                    case 143:
                        host.game.update(msg.charAt(0), TextUtils.readInt(msg, 1, 5),
                                TextUtils.mapLetters(msg.substring(5)));
                        return;
                    case 146:
                        if (!host.muted) {
                            host.game.receive(0, msg);
                        }
                        return;
                    case 147:
                        if (!host.muted) {
                            host.game.receive(1, msg);
                        }
                        return;
                    default:
                        return;
                }
            }
        } catch (Exception ex2) {
            if (TextUtils.traceErrors) {
                TextUtils.printChars(scramble("") + type + scramble("") + msg);
                ex2.printStackTrace();
            }
        }
    }

    public void onData(final int type, final byte[] data, final int length, final ByteTextDecoder source) {
    }

    public void sendRaw(final String msg) {
        if (activeTab != null) {
            activeTab.sendText(msg);
        }
    }

    synchronized Deck openTabFor(String name, final int type, final int channelID) {
        Deck tab = findTab(name, channelID, type);
        final int level = settings.level;
        if (tab != null) {
            if (tab.isDetached()) {
                tab.setVisible(true);
            } else {
                showTab(tab);
            }
            if (tab.session == null) {
                tab.session = connection.acquire(channelID);
            }
        } else {
            tab = new Deck(this, name, type, channelID, connection.acquire(channelID));
            if (type == 0) {
                tabs.insertElementAt(tab, 0);
            } else {
                tabs.addElement(tab);
            }
            if (type == 1 && settings.privateWindowsOn) {
                tab.openIn(tab.window);
            } else {
                addTab(tab);
            }
        }
        if (type != 0) {
            final Deck server = findTab(null, channelID, 0);
            if (server != null) {
                tab.setLevel(server.level);
            } else {
                tab.setLevel(level);
            }
        }
        tab.inputField.requestFocus();
        tab.refresh();
        return tab;
    }

    public void initLayout() {
        String s = chatApplet.getParameter(scramble(""));
        final String comment = chatApplet.getParameter(scramble(""));
        if (comment != null) {
            s += comment;
        }
        Theme.loadList(s);
        settings.reloadImages();
        mode = 0;
        int port = -1;
        try {
            port = Integer.parseInt(chatApplet.getParameter(scramble("")));
        } catch (Exception ex) {
        }
        final String serverKey = chatApplet.getParameter(scramble(""));
        if (serverKey != null) {
            roomTree.loadInto(TextUtils.mapLetters(Codec.decode(serverKey)), port, 1);
        } else {
            s = chatApplet.getParameter(scramble(""));
            roomTree.loadInto(TextUtils.mapLetters(s), port, 1);
        }
        final String words = chatApplet.getParameter(scramble(""));
        if (AppHost.blockedWords == null) {
            if (words == null) {
                AppHost.blockedWords = TextUtils.splitOn(scramble(""),
                        ',');
            } else {
                AppHost.blockedWords = TextUtils.splitOn(scramble("")
                                + Codec.decode(words),
                        ',');
            }
            AppHost.wordFlags = new boolean[AppHost.blockedWords.length][2];
            // a leading or trailing blank means the word must stand alone on that side
            for (int i = 0; i < AppHost.blockedWords.length; ++i) {
                if (AppHost.blockedWords[i].charAt(0) == ' ') {
                    AppHost.blockedWords[i] = AppHost.blockedWords[i].substring(1);
                    AppHost.wordFlags[i][0] = true;
                } else {
                    AppHost.wordFlags[i][0] = false;
                }
                if (AppHost.blockedWords[i].charAt(AppHost.blockedWords[i].length() - 1) == ' ') {
                    AppHost.blockedWords[i] = AppHost.blockedWords[i].substring(0, AppHost.blockedWords[i].length() - 1);
                    AppHost.wordFlags[i][1] = true;
                } else {
                    AppHost.wordFlags[i][1] = false;
                }
            }
        }
    }

    public void start() {
        popupDialog.setVisible(false);
        add(topicBar);
        add(roomTree);
        add(memberPanel);
        add(listSwitcher);
        add(tabBar);
        namePrompt.setVisible(false);
        add(namePrompt);
        addMouseMotionListener(this);
        addMouseListener(this);
        final ByteTextDecoder source = connection.findChannel(loginPanel.roomId);
        if (source != null) {
            if (password.length() != 0 && loginPanel.roomId != 155) {
                source.send('\u0000', encodeStyle());
            } else {
                source.send('\u0000', buildLogin(loginPanel.roomName, source));
            }
        }
        ready = true;
        loaded = true;
    }

    public void addImage(final String path) {
        if (activeTab != null) {
            activeTab.inputField.insert(path);
            activeTab.inputField.requestFocus();
        }
    }

    void addTab(final Deck tab) {
        add(tab);
        showTab(tab);
    }

    public void applyTheme() {
        mode = AppHost.pendingMode;
        setBackground(Theme.palette[0]);
        upArrow.setIcon(Theme.upArrowIcons);
        downArrow.setIcon(Theme.downArrowIcons);
        itemsButton.setImage(Theme.buttonSkin);
        itemsButton.setForeground(Theme.palette[27]);
        settingsButton.setImage(Theme.buttonSkin);
        settingsButton.setForeground(Theme.palette[27]);
        userButton.setImages(Theme.optionSkin, Theme.optionSelectedSkin);
        userButton.setForeground(Theme.palette[23]);
        serverButton.setImages(Theme.optionSkin, Theme.optionSelectedSkin);
        serverButton.setForeground(Theme.palette[23]);
        bothButton.setImages(Theme.optionSkin, Theme.optionSelectedSkin);
        bothButton.setForeground(Theme.palette[23]);
        channelButton.setImages(Theme.optionSkin, Theme.optionSelectedSkin);
        channelButton.setForeground(Theme.palette[23]);
        for (int i = 0; i < tabs.size(); ++i) {
            ((Deck) tabs.elementAt(i)).refreshTheme();
        }
        requestQueue.refreshTheme();
        settings.refresh();
        itemList.refreshTheme();
        loginPanel.applyTheme();
        popupDialog.refreshColors();
        roomTree.refreshSettings();
        memberPanel.refreshTheme();
        namePrompt.applyTheme();
        tabBar.updateIcons();
        listSwitcher.refreshTheme();
        loaded = true;
        painted = true;
        topicBar.repaint();
        repaint();
    }

    public void showLoginPanels() {
        if (!painted) {
            setBackground(INTChat.palette[0]);
        }
        loginPanel.setVisible(false);
        popupDialog.setVisible(false);
        add(loginPanel);
        add(popupDialog);
        if (roomTree.selected != null) {
            connection.openChannel(roomTree.selected.port, roomTree.selected.id);
        }
    }

    String nextNonce() {
        final long stamp = chatApplet.getServerTime();
        lastStamp = (stamp < lastStamp + 1L) ? (lastStamp + 1L) : stamp;
        return scramble("") + lastStamp + scramble("")
                + hasher.hash(TextUtils.toByteArray(TextUtils.replaceLocalChars(password)
                        + lastStamp))
                + scramble("") + Codec.encode(asciiNick);
    }

    int countTabs(final int type) {
        int count = 0;
        if (type < 0) {
            return tabs.size();
        }
        for (int i = 0; i < tabs.size(); ++i) {
            if (((Deck) tabs.elementAt(i)).type == type) {
                ++count;
            }
        }
        return count;
    }

    synchronized void switchTo(final String name, final int channelID, final int status, final boolean force) {
        final Deck tab = findTab(name, channelID, -1);
        if (tab != null) {
            showTab(tab);
            return;
        }
        if (name.toLowerCase().equals(scramble("")) && settings.level < 3) {
            return;
        }
        if (force && lastTab != null) {
            // reuse the last channel tab for the new channel
            if (lastTab.users != null) {
                roomTree.setCount(lastTab.channelId, lastTab.users.size() - 1, chatApplet.getServerTime());
            }
            lastTab.retarget(name, channelID);
            if (lastTab.session != null) {
                lastTab.session.send('P');
                lastTab.session.refCount--;
                lastTab.session = null;
            }
        } else if (!force && countTabs(0) >= 10) {
            print(scramble(""), true);
            return;
        }
        final ByteTextDecoder session = connection.openChannel(status, channelID);
        if (loginPanel.isVisible()) {
            loginPanel.open(name, channelID, status);
            return;
        }
        if (session != null) {
            final Deck channel = openTabFor(name, 0, channelID);
            if (channel.session == null) {
                channel.session = connection.acquire(channelID);
            }
            channel.session.open = false;
            if (session != null && session.keyBytes != null) {
                channel.session.send('\u0000', buildLogin(name, session));
            }
        }
        connection.removeClosed();
    }

    private static String scramble(String s) {
        char[] chars = s.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            char key;
            switch (i % 5) {
                case 0: key = 24;   break;
                case 1: key = 112;   break;
                case 2: key = 71;   break;
                case 3: key = 104;   break;
                default: key = 101;break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars);
    }
}
