package chat.ui;

import app.client.Entry;
import app.client.Labeled;
import app.client.TextInput;
import app.client.TextUtils;
import app.client.TreePanel;
import app.session.ChannelList;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

class UserList extends TreePanel implements ActionListener, ItemListener, FocusListener {

    AppHost client;
    Roster session;
    Game header;
    PopupMenu contextMenu, entryMenu;
    MenuItem[] contextItems, entryItems;
    Entry headerEntry, regularGroup, opsGroup;
    Vector items;
    Entry pendingEntry;
    TextInput editField;
    static final int ROW_HEIGHT = 18;
    int mode = -1, lastRow = 0, headerOffset = 0;
    boolean expanded = false;

    void resetEntries() {
        clearGroup(regularGroup);
        clearGroup(opsGroup);
        items.removeAllElements();
        refreshMenus();
        header.reset();
    }

    void updateHeader() {
        header.update();
    }

    void refreshMenus() {
        MenuEntry.collectItems(entryItems, regularGroup.children);
        MenuBuilder.rebuildSubmenu(contextItems, regularGroup.children);

        for (int i = 0; i < client.tabs.size(); i++) {
            MenuEntry.collectItems(((Deck) client.tabs.elementAt(i)).menuItems, regularGroup.children);
        }

    }

    public void drawEntry(Graphics g, Entry entry, boolean selected, int x, int y) {
        if (entry.isGroup) {
            g.setColor(Theme.palette[14]);
            g.drawString(entry.label, x, y);
        }
        if (!entry.isGroup) {
            g.drawImage(Theme.icons[(((MenuBuilder) entry).online ? 2 : 1) + 4], x - 3, y - 13, null);
            g.setColor(((MenuBuilder) entry).hidden ? MenuEntry.GRAY_TEXT : MenuEntry.BLACK);
            g.drawString(entry.label, x + 20, y);
        }
        if (entry == headerEntry) {
            g.drawImage(Theme.radioImages[entry.expanded ? 1 : 0], x - 19, y - 9, null);
        }
        if (selected) {
            g.drawRoundRect(x - 4, y - ROW_HEIGHT + 6, width - x - 20, 16, 5, 5);
        }
    }

    void showEntryMenu(MenuEntry card, int x, int y) {
        boolean isSelf = card.label.equals(client.nick);
        MenuEntry.updateMenuItems(entryItems, card.label, isSelf, card.disabled, card.kind, findEntry(card.label, false) != null,
                card.marked, card.hasArrow && !isShowingImage());
        if (!client.restricted) {
            entryMenu.show(this, x, y);
        }
    }

    public void onEntryClick(Entry entry) {
        selectEntry(entry);
        handleCommand(decodeString(""));
    }

    void checkLayout() {
        if (header.ready) {
            validate();
            scrollRows(0);
        }
    }

    public void selectEntry(Entry entry) {
        client.listSwitcher.select(expanded ? 0 : 0);
        super.selectEntry(entry);
    }

    public void itemStateChanged(ItemEvent event) {
        handleCommand(event.getItem().toString());
    }

    public void keyPressed(KeyEvent event) {
        Entry selected = getSelected();
        int keyCode = event.getKeyCode();
        if (selected != null) {
            if ((selected == headerEntry) && ((keyCode == KeyEvent.VK_END) || (keyCode == KeyEvent.VK_PAGE_DOWN) || (keyCode == KeyEvent.VK_DOWN))) {
                selectEntry(null);
                session.selected = session.firstEntry(expanded);
            } else if ((selected != headerEntry && selected != regularGroup) && (keyCode == KeyEvent.VK_DELETE)) {
                handleCommand(decodeString(""));
            } else {
                super.keyPressed(event);
            }
        } else if ((session != null) && (session.selected != null) && headerEntry.expanded) {
            int count = (height - super.getHeaderHeight()) / ROW_HEIGHT - 1;
            if ((session.selected.equals(session.first)) && ((keyCode == KeyEvent.VK_HOME) || (keyCode == KeyEvent.VK_PAGE_UP) || (keyCode == KeyEvent.VK_UP))) {
                session.selected = null;
            } else {
                switch (keyCode) {
                    case KeyEvent.VK_HOME:
                        session.selected = session.firstEntry(expanded);
                        slider.setValue(0);
                        break;
                    case KeyEvent.VK_END:
                        slider.setValue(slider.getMaximum());
                        session.selected = session.findActive(expanded);
                        break;
                    case KeyEvent.VK_DOWN:
                        MenuEntry card = session.selected.getNext(expanded);
                        if (card != null) {
                            session.selected = card;
                        }
                        if (session.selected.top > (height - 36)) {
                            slider.setValue(slider.getValue() + ROW_HEIGHT);
                        }
                        break;
                    case KeyEvent.VK_UP:
                        card = session.selected.getPrev(expanded);
                        if (card != null) {
                            session.selected = card;
                        }
                        if (session.selected.top < 0) {
                            slider.setValue(slider.getValue() - ROW_HEIGHT);
                        }
                        break;
                    case KeyEvent.VK_PAGE_DOWN: {
                        int i = 0;
                        card = session.selected;
                        // move down by up to one page, stopping at the last row
                        while (i++ < count) {
                            card = card.getNext(expanded);
                            if (card == null) {
                                break;
                            }
                            session.selected = card;
                        }
                        slider.setValue(slider.getValue() + (i - 1) * ROW_HEIGHT);
                        break;
                    }
                    case KeyEvent.VK_PAGE_UP: {
                        int i = 0;
                        card = session.selected;
                        // move up by up to one page, stopping at the first row
                        while (i++ < count) {
                            card = card.getPrev(expanded);
                            if (card == null) {
                                break;
                            }
                            session.selected = card;
                        }
                        slider.setValue(slider.getValue() - (i - 1) * ROW_HEIGHT);
                        break;
                    }
                    case KeyEvent.VK_ENTER:
                        session.submitSelected(expanded ? decodeString("") : decodeString(""));
                        break;
                }
            }
        }

        repaint();
    }

    public void scrollToSelected() {
        int index;
        if ((session != null) && (session.selected != null) && ((index = session.indexOf(session.selected, expanded)) > 0)) {
            slider.setValue(index * ROW_HEIGHT);
        }
    }

    public int getHeaderHeight() {
        return 3 + super.getHeaderHeight() + (headerEntry.expanded && session != null ? session.getCount(expanded, false) * ROW_HEIGHT : 0);
    }

    public Entry parseNode(String label, boolean isGroup) {
        if (isGroup) {
            return new Entry(label, isGroup);
        }
        return new MenuBuilder(-1, label);
    }

    public void actionPerformed(ActionEvent event) {
        String command = event.getActionCommand();
        Object source = event.getSource();
        if (source == contextItems[MenuBuilder.MENU_INDEX]) {
            addFriend(getSelected().label, command);
            return;
        }
        if (source == entryItems[5]) {
            addFriend(session.selected.label, command);
            return;
        }
        if (source == entryItems[0]) {
            session.controller.inputField.insert(event.getActionCommand().replace('<', '{').replace('>', '}'));
            session.controller.inputField.requestFocus();
            return;
        }
        handleCommand(command);
    }

    public void handleAction(Component component) {
        if (component == editField) {
            commitEdit();
            return;
        }
        handleCommand(((Labeled) component).getLabel());
    }

    // Each record: 4-char kind, NUL-terminated name, row count, then per row a 2-char status,
    // NUL-terminated text and a 4-char level.
    void parseEntries(String data, boolean visible) {
        int start = 0;
        int end;
        while (start < data.length()) {
            end = data.indexOf(0, start + 4);
            if (end < 0) {
                break;
            }
            String label = data.substring(start + 4, end);
            label = TextUtils.decodeUtf8Letters(label);
            boolean exists = true;
            MenuBuilder entry = (MenuBuilder) findEntry(label, false);
            if (entry == null) {
                entry = new MenuBuilder(-1, label);
                exists = false;
            }
            if (end + 4 > data.length()) {
                entry.online = false;
                if (visible) {
                    sendEntry(entry, exists);
                }
                break;
            }
            entry.kind = TextUtils.readInt(data, start, 4);
            entry.info = "";
            char rowCount = data.charAt(end + 1);
            start = end + 2;
            entry.online = rowCount > '\0';
            entry.rowCount = rowCount;
            for (int j = 0; j < rowCount; j++) {
                entry.status = TextUtils.readInt(data, start, 2);
                end = data.indexOf(0, start + 2);
                entry.info += TextUtils.decodeUtf8Letters(data.substring(start + 2, end));
                if (j + 1 < rowCount) {
                    entry.info += decodeString("");
                }
                start = end + 5;
                entry.level = TextUtils.readInt(data, end + 1, 4);
            }
            if (visible) {
                sendEntry(entry, exists);
            } else if (entry.online) {
                if (client.settings.statusLinesOn) {
                    if (entry.visible) {
                        client.print(decodeString("") + label + decodeString("") + entry.info, false);
                    } else {
                        client.print(decodeString("") + label + decodeString("") + entry.info, false);
                    }
                }
            }
        }

        repaint();
    }

    void sendEntry(MenuBuilder entry, boolean replace) {
        String prefix = entry.visible ? decodeString("") : decodeString("");
        String text = replace ? prefix : decodeString("");
        text = text + ((Entry) entry).label + decodeString("");
        if (entry.online) {
            text += decodeString("");
            text += entry.rowCount == 1 ? decodeString("") : decodeString("");
            text += entry.info;
        } else {
            text += decodeString("");
            if (entry.kind <= 0) {
                text += decodeString("");
            }
        }
        if (replace && entry.kind > 0) {
            text += entry.checked ? decodeString("") : decodeString("");
        }
        if (entry.hidden) {
            text += decodeString("");
        }
        client.print(text, false);
    }

    public int getHeaderOffset() {
        return headerOffset;
    }

    public void showContextMenu(int x, int y) {
        Entry entry = getSelected();
        if ((entry == headerEntry) || client.tabs.size() == 0 || client.restricted) {
            return;
        }
        if (session != null && session.controller.channelId == 155) {
            session.controller.closeMenu();
            return;
        }
        boolean hidden = entry.isGroup ? false : ((MenuBuilder) entry).hidden;
        MenuBuilder.updateItemStates(contextItems, getSelected().isGroup, mode, hidden, entry == regularGroup, countEntries(regularGroup.children, true) < 25, entry == opsGroup);
        if (session != null && session.controller.channelId == 155) {
            session.controller.closeMenu();
        }
        contextMenu.show(this, x, y);
    }

    void handleCommand(String command) {

        Entry entry = getSelected();
        if (command.equals(decodeString("")) || command.equals(decodeString(""))) {
            client.namePrompt.openMode(0);
        } else if (entry == null) {
            session.submitSelected(command);
        } else if (session.controller.channelId == 155) {
            session.controller.closeMenu();
        } else if (command.equals(decodeString(""))) {
            client.connection.broadcastText('V', TextUtils.packInt(entry.label.length() + 1) + TextUtils.toAscii(entry.label) + '\0', ChannelList.ANY_CHANNEL);
        } else if (command.equals(decodeString(""))) {
            client.namePrompt.openMode(1);
        } else if (command.equals(decodeString(""))) {
            client.namePrompt.openMode(2);
        } else if (mode <= 0) {
            client.showGuestPrompt();
        } else if (command.equals(decodeString(""))) {
            Entry group = getSelected();
            if (group.isGroup) {
                for (int i = 0; i < group.children.size(); i++) {
                    removeEntry((MenuBuilder) group.children.elementAt(i));
                }
                refreshMenus();
            } else {
                removeEntry((MenuBuilder) group);
            }
            repaint();
        } else if (command.equals(decodeString(""))) {
            client.chatApplet.openHTMLWindow(entry.label);
        } else if (command.equals(decodeString(""))) {
            addEntry(pendingEntry = new Entry("", true), regularGroup);
            regularGroup.expanded = true;
            editField.setText("");
            repaint();
            editField.setVisible(true);
            editField.requestFocus();
        } else if (command.equals(decodeString(""))) {
            MenuBuilder rosterEntry = (MenuBuilder) entry;
            rosterEntry.hidden = !rosterEntry.hidden;
            client.connection.broadcastText('\b', "\b" + TextUtils.defaultPacked + TextUtils.packIntBytes(rosterEntry.hidden ? 1 : 0, 4) + TextUtils.defaultPacked + TextUtils.packIntBytes(rosterEntry.kind, 4), ChannelList.ANY_CHANNEL);
        }
        resetScroll();
    }

    public void setBounds(int x, int y, int w, int h) {
        header.setVisible(!isShowingImage() && (header.hasContent() || expanded));
        if (header.isVisible()) {
            super.setBounds(x, y + 175, w, h - 175);
            header.setBounds(x, y, w, 175);
        } else {
            super.setBounds(x, y, w, h);
        }
    }

    void commitEdit() {
        if (mode <= 0) {
            return;
        }
        String input = editField.getText();
        removeChild(pendingEntry);
        if (input.length() > 16) {
            input = input.substring(0, 16);
        }
        if (input.length() > 0 && findEntry(input, true) == null && !input.equalsIgnoreCase(decodeString(""))) {
            pendingEntry.label = input;
            addEntry(pendingEntry, regularGroup);
            refreshMenus();
        }
        pendingEntry = null;
        editField.setVisible(false);
        requestFocus();
        resetScroll();
    }

    void addFriend(String name) {
        addFriend(name, decodeString(""));
    }

    void setHeaderText(String text) {
        header.setText(text);
    }

    // Group list: group count, then per group an entry count, NUL-terminated group name and
    // entries of 4-char kind, flag char and NUL-terminated name.
    void loadEntries(String data) {
        Entry entry;
        int pos = data.indexOf(0, 5) + 1;
        if (pos <= 0) {
            return;
        }
        char groupCount = data.charAt(pos);
        resetEntries();
        for (int index = 0; index < groupCount; index++) {
            char rowCount = data.charAt(pos + 1);
            int end = data.indexOf(0, pos + 2);
            String label = data.substring(pos + 2, end);
            label = TextUtils.decodeUtf8Letters(label);
            boolean visible = true;
            if (label.equals(decodeString(""))) {
                entry = regularGroup;
            } else if (label.equals(decodeString(""))) {
                entry = opsGroup;
                visible = false;
            } else {
                entry = addEntry(new Entry(label, true), regularGroup);
            }
            pos = end;
            for (int count = 0; count < rowCount; count++) {
                int kind = TextUtils.readInt(data, pos + 1, 4);
                end = data.indexOf(0, pos + 6);
                label = data.substring(pos + 6, end);
                label = TextUtils.decodeUtf8Letters(label);
                MenuBuilder child = new MenuBuilder(kind, label, visible);
                items.addElement(child);
                child.checked = (data.charAt(pos + 5) & 1) == 1;
                child.hidden = ((data.charAt(pos + 5) & 2) == 2) || !visible;
                addEntry(child, entry);
                pos = end;
            }
        }
        refreshMenus();
        if (groupCount > '\0') {
            client.connection.broadcastCode('U', ChannelList.ANY_CHANNEL);
        }
    }

    public void mousePressed(MouseEvent event) {
        int x = event.getX();
        int y = event.getY() - 2;
        if (session != null) {
            session.selected = null;
        }
        client.listSwitcher.select(expanded ? 0 : 0);
        if (y + slider.getValue() > headerOffset && y + slider.getValue() < headerOffset + super.getHeaderHeight() - 3) {
            super.mousePressed(event);
        } else if (session == null || x <= 10 || x >= (width - 25)) {
            selectEntry(null);
        } else {
            super.selectEntry(null);
            session.selected = session.seek((y + 8 - super.getHeaderHeight() - headerOffset + slider.getValue()) / ROW_HEIGHT, expanded);
            if (session.selected != null && (event.getModifiers() == InputEvent.BUTTON3_MASK || TextUtils.isLinux)) {
                showEntryMenu(session.selected, x, y);
            }
            client.listSwitcher.select(0);
        }
        repaint();
    }

    public void mouseClicked(MouseEvent event) {
        if ((session == null) || (session.selected == null)) {
            super.mouseClicked(event);
            return;
        }
        if (event.getClickCount() > 1) {
            session.submitSelected(expanded ? decodeString("") : decodeString(""));
        }
    }

    public UserList(AppHost client) {
        this.client = client;
        items = new Vector();
        initComponents();
    }

    void updateEntryState(String data, boolean notify) {
        int separator = data.indexOf(0);
        if (separator < 0) {
            return;
        }
        String name = data.substring(0, separator);
        name = TextUtils.decodeUtf8Letters(name);
        MenuBuilder entry = (MenuBuilder) findEntry(name, false);
        if (entry != null) {
            int next = data.indexOf(0, separator + 1);
            if (next > 0) {
                entry.info = data.substring(separator + 1, next);
                entry.info = TextUtils.decodeUtf8Letters(entry.info);
            }
            if (notify && client.settings.statusLinesOn) {
                if (entry.visible) {
                    client.print(decodeString("") + name + decodeString("") + entry.info, false);
                } else {
                    client.print(decodeString("") + name + decodeString("") + entry.info, false);
                }
            }
            entry.online = notify;
            repaint();
        }
    }

    void removeEntry(MenuBuilder entry) {
        items.removeElement(entry);
        client.connection.broadcastText('\b', "" + '\u0005' + TextUtils.defaultPacked + TextUtils.packIntBytes(entry.kind, 4), ChannelList.ANY_CHANNEL);
    }

    public void paint(Graphics realGraphics) {
        Graphics graphics = bufferGraphics(width, height, true);
        graphics.setColor(Color.white);
        graphics.fillRect(2, 2, width - 4, height - 4);
        int oldHeaderOffset = headerOffset;

        headerOffset = 0;
        if (isShowingImage()) {
            headerOffset = 152;
        }
        if (oldHeaderOffset != headerOffset) {
            invalidateLayout();
        }

        int headerY = headerOffset - slider.getValue();

        if (session != null) {
            String shown = headerEntry.label;
            headerEntry.label = expanded ? decodeString("") : decodeString("");
            String countStr = session.controller.title + decodeString("") + session.getCount(expanded, true) + "";

            FontMetrics fm = getFontMetrics(Theme.fonts[3]);
            if (fm.stringWidth(headerEntry.label + countStr) > width - 40) {
                headerEntry.label = countStr;
            } else {
                headerEntry.label += countStr;
            }
            if (!headerEntry.label.equals(shown)) {
                client.listSwitcher.repaint(); // the side tab shows the same label
            }
        }

        graphics.setFont(Theme.fonts[3]);
        headerY = drawRows(graphics, 10, headerY) + 1;
        MenuEntry card = null;
        if (session != null && headerEntry.expanded) {
            card = session.firstEntry(expanded);
        }
        lastRow = -1;

        while (card != null && headerY <= height) {
            if (headerY > 0) {
                if (lastRow == -1) {
                    lastRow = card.sortKey;
                }
                card.draw(graphics, 2, headerY, !client.settings.compactOn, session.controller.roomMode != -1, card.equals(session.selected));
            }
            card = card.getNext(expanded);
            headerY += ROW_HEIGHT;
        }

        if (headerOffset > 0) {
            graphics.drawImage(session.image, 0, 0, 200, 150, null);
            graphics.setColor(Color.black);
            graphics.drawRect(0, 0, 199, 149);
            graphics.setColor(Theme.palette[1]);
            graphics.fillRect(0, 150, 200, 2);
        }

        if (session != null && session.truncated) {
            graphics.setFont(Theme.fonts[3]);
            graphics.setColor(Color.white);
            graphics.fillRect(5, height - 45, width - 30, 20);
            graphics.setColor(Color.black);
            graphics.drawRect(5, height - 45, width - 30, 20);
            graphics.drawString(decodeString(""), 10, height - 30);
        }

        if (pendingEntry != null) {
            editField.setBounds(30, pendingEntry.y, 115, 20);
        }

        TextUtils.drawBevel(graphics, 0, headerOffset, width, height - headerOffset, false);
        realGraphics.drawImage(bufferImage(), 0, 0, null);
        return;
    }

    boolean isShowingImage() {
        return (!expanded && (session != null && session.image != null));
    }

    public void setVisible(boolean visible) {
        header.setVisible(!isShowingImage() && (header.hasContent() || expanded) && visible);
        super.setVisible(visible);
    }

    public void dispose() {
        if (header != null) {
            header.dispose();
            header = null;
        }
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        super.dispose();
    }

    public void focusLost(FocusEvent event) {
        commitEdit();
    }

    boolean isNameAllowed(String name) {
        boolean allowPrivate = true;
        if (name.equals(client.nick) && client.settings.boldOn) {
            allowPrivate = true;
        } else {
            MenuBuilder entry = (MenuBuilder) findEntry(name, false);
            if (entry != null) {
                allowPrivate = entry.checked;
            }
        }
        return allowPrivate;
    }

    synchronized void setSession(Roster session) {
        if (this.session != null) {
            this.session.view = null;
        }
        this.session = session;
        if (session != null) {
            setHeaderText(session.controller.defaultCommand);
        }
        if (this.session != null) {
            this.session.view = this;
            if (!isVisible()) {
                client.handleAction(client.bothButton);
            }
        }
        headerEntry.expanded = true;
        resetScroll();
    }

    void refreshTheme() {
        expandImages = Theme.radioImages;
        editField.setForeground(Theme.palette[14]);
        header.applyTheme();
        repaint();
    }

    void onEntrySelected(Entry entry) {

    }

    public boolean isIgnored(String name) {
        if (name == null) {
            return false;
        }
        MenuBuilder entry = (MenuBuilder) findEntry(name, false);
        if ((entry != null) && !entry.visible) {
            return true;
        }
        return false;
    }

    void setExpanded(boolean expanded) {
        if (this.expanded != expanded) {
            this.expanded = expanded;
            resetScrollSize();
            repaint();
        }
    }

    void scrollRows(int rowCount) {
        resetScrollSize();
        if (rowCount != 0) {
            slider.setValue(slider.getValue() + ROW_HEIGHT * rowCount);
        }
        repaint();
    }

    void resetScroll() {
        scrollRows(0);
    }

    private void initComponents() {

        setBackground(Color.white);
        editField = new TextInput(false);
        editField.setBounds(-100, 0, 10, 10);
        editField.setVisible(false);
        editField.addFocusListener(this);
        add(editField);

        contextMenu = new PopupMenu();
        contextItems = MenuBuilder.createMenuItems(contextMenu, this, this);
        add(contextMenu);

        entryMenu = new PopupMenu();
        entryMenu.addActionListener(this);
        entryItems = MenuEntry.createMenuItems(this, this);
        add(entryMenu);

        regularGroup = new Entry(decodeString(""), true);
        regularGroup.locked = true;
        regularGroup.expanded = false;
        if (!client.restricted) {
            addEntry(regularGroup, null);
        }
        opsGroup = new Entry(decodeString(""), true);
        opsGroup.locked = true;
        opsGroup.expanded = false;
        if (!client.restricted) {
            addEntry(opsGroup, null);
        }
        headerEntry = new Entry(decodeString(""), true);
        addEntry(headerEntry, null);
        refreshMenus();
        setMode(0);

        client.add(header = new Game(client));
        setExpanded(false);

    }

    public void focusGained(FocusEvent event) {

    }

    void addFriendToSelected(String name) {

        if (getSelected() != null && getSelected().isGroup && !getSelected().label.equals(decodeString(""))) {
            addFriend(name, getSelected().label);
        } else {
            addFriend(name, decodeString(""));
        }
    }

    void addFriend(String name, String groupName) {
        Entry group;
        if ((session != null) && (session.controller.channelId == 155)) {
            session.controller.closeMenu();
            return;
        }
        if (mode <= 0) {
            client.showGuestPrompt();
            return;
        }
        if (items.size() >= 50) {
            client.print(decodeString(""),
                    true);
            return;
        }

        boolean visible = true;
        if (groupName.equals(decodeString(""))) {
            group = regularGroup;
        } else if (groupName.equals(decodeString(""))) {
            group = opsGroup;
            visible = false;
        } else {
            group = findChild(groupName, regularGroup, true);
        }
        if (group == null) {
            group = regularGroup;
        }

        MenuBuilder newEntry = new MenuBuilder(-1, name, visible);

        MenuBuilder rosterEntry;
        if (!removeChild((rosterEntry = (MenuBuilder) findEntry(name, false)))) {
            items.addElement(newEntry);
        } else if (rosterEntry.visible != newEntry.visible) {
            items.removeElement(rosterEntry);
            items.addElement(newEntry);
        }

        addEntry(newEntry, group);

        String numberPacked = TextUtils.packInt(name.length() + 1);
        resetScroll();
        client.connection.broadcastText('\b', "" + '\u0004' + numberPacked + TextUtils.toAscii(name) + '\0' + TextUtils.packInt(groupName.length() + 1) + TextUtils.toAscii(groupName) + '\0', ChannelList.ANY_CHANNEL);
        client.connection.broadcastText('V', numberPacked + TextUtils.toAscii(name) + '\0', ChannelList.ANY_CHANNEL);

    }

    void setMode(int newMode) {
        if (mode != newMode) {
            mode = newMode;
            MenuEntry.rebuildMenu(entryMenu, entryItems, newMode);
        }
    }

    private static String decodeString(String text) {
        char[] chars = text.toCharArray();
        char[] result = chars;
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int index = i;
            char character = result[index];
            char key;
            switch (i % 5) {
                case 0:
                    key = ' ';
                    break;
                case 1:
                    key = '\031';
                    break;
                case 2:
                    key = '\031';
                    break;
                case 3:
                    key = 'L';
                    break;
                default:
                    key = '-';
                    break;
            }
            result[index] = (char) (character ^ key);
        }
        return new String(result);
    }
}
