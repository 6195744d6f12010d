package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.client.TextUtils;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

// The room's user list, user menu, user info, ignore, friends, name prompt, camera picture. The others are
// bare clients (RawClient); the server keeps dora's friends: anna, bob (hidden), carl in the group Work.
public class UsersTest extends ChatTest {

    // 132 fills the tab's list, 128 adds (join line), 137/140/172/176/134 change an entry, 130 takes it out;
    // the list lent to a private tab comes back to the side panel
    @Test
    public void roomListKeepsTheUsers() throws Exception {
        enter("anna", "anna123");
        Roster users = room().users;
        try (RawClient bob = join("bob", "bob456")) {
            assertSame(users, chat.memberPanel.session);
            assertTrue(users.first.ownNick && users.first.next.label.equals("bob"));
            waitFor("join line", () -> text().endsWith("\1\tbob"));
            MenuEntry b = users.findEntry("bob");
            push(137, "\1bob\0");
            push(140, "\5bob\0");
            push(172, "bob\0");
            waitFor("away, icon, arrow", () -> b.bold && b.iconIndex == 5 && b.hasArrow && users.activeCount == 1);
            push(176, "bob\0");
            push(134, "bob\0\4");
            waitFor("expandable, rank 4", () -> b.expandable && !b.hasArrow
                    && "bob".equals(chat.memberPanel.header.caption) && b.kind == 4);
            chat.settings.embedUserListOn = true;
            bob.tell("anna", TextUtils.xorCipher("psst", "anna"));
            waitFor("list lent, tab open", () -> chat.findTab("bob", 1, 1) != null
                    && text(chat.findTab("bob", 1, 1)).contains("psst") && chat.memberPanel.getParent() == chat.findTab("bob", 1, 1));
            chat.showTab(room());
            assertSame(chat, chat.memberPanel.getParent());
            assertEquals(chat.width - 209, chat.memberPanel.getX());
        }
        waitFor("left with a line", () -> users.findEntry("bob") == null && text().endsWith("\1\tbob\n\1\tbob"));
    }

    // b0: icon, special, bold; b1: rank, arrow, expandable; a 1 before the name marks it and the rest; sorted by
    // rank group (8, 7, 3-5, other, 0), then name; 178: the next records' addresses
    @Test
    public void userRecordsParseAndSort() throws Exception {
        enter("anna", "anna123");
        push(132, "\0\2anna\0\u00c5\u0013zed\0\0\u0028amy\0\0\0al\0\0\7bo\0\0\4cy\0\0\2\1ed\0");
        Roster r = room().users;
        waitFor("list", () -> r.entries.size() == 7);
        String order = "";
        for (MenuEntry e = r.first; e != null; e = e.next) {
            order += e.label + " ";
        }
        assertEquals("amy bo cy zed anna ed al ", order);
        MenuEntry zed = r.findEntry("zed"), amy = r.findEntry("amy");
        assertTrue(zed.bold && zed.special && zed.hasArrow && zed.iconIndex == 5 && zed.kind == 3);
        assertTrue(amy.expandable && !amy.hasArrow && !amy.bold && !amy.hasCheckmark && r.findEntry("ed").hasCheckmark);
        push(178, "\1\2\3\4\u00ff\5\6\7\10");
        push(148, "\0\2fay\0");
        waitFor("fay", () -> r.findEntry("fay") != null && r.pendingData == null);     // her addresses come after
        MenuEntry fay = r.findEntry("fay");
        assertEquals("1.2.3.4 5.6.7.8", TextUtils.formatIpv4(fay.index) + " " + TextUtils.formatIpv4(fay.depth));
    }

    // right click: 6 items for a registered user, 12 for an operator; item 0 puts the nick in the input, the
    // "add" submenu makes a friend (0x08 sub 4, 'V'); a blank-labelled item takes handleCommand's first branch
    @Test
    public void userMenuByRank() throws Exception {
        enter("anna", "anna123");
        try (RawClient bob = join("bob", "bob456")) {
            UserList u = chat.memberPanel;
            u.dispatchEvent(new MouseEvent(u, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_MASK, 60, 75, 1, true, 3));
            assertTrue(u.session.selected.label.equals("bob") && u.entryItems[0].getLabel().equals("bob"));
            assertEquals(7, u.entryMenu.getItemCount());
            choose(u.entryItems[0]);
            assertEquals("bob", room().inputField.getText());
            choose(((Menu) u.entryItems[5]).getItem(0));
            waitFor("kept, looked up", () -> serverLog().contains("anna: friend bob in group \"\"")
                    && serverLog().contains("<- 'V' (6) \"\\x04\\x00bob"));
            assertSame(u.regularGroup, u.findEntry("bob", false).parent);
            choose(u.entryItems[1]);
            assertTrue(chat.namePrompt.isVisible() && chat.namePrompt.mode == 0);
            push(134, "anna\0\3");
            waitFor("operator's menu", () -> u.entryMenu.getItemCount() == 15);
        }
    }

    // a guest's friend commands and name prompt show the guest prompt (popup mode 6), sending nothing
    @Test
    public void guestGetsTheGuestPrompt() throws Exception {
        enter("eve", "");
        chat.memberPanel.addFriend("bob", "");
        assertEquals(6, chat.popupDialog.mode);
        chat.popupDialog.setMode(1);
        ask(2, "bob");
        assertEquals(6, chat.popupDialog.mode);
        assertFalse(serverLog().contains("<- 0x08") || serverLog().contains("<- 'V'"));
    }

    // an operator asks (0x06) about each user who joins, the answer (136) shows the addresses; 'V' shows where
    // the user is (157); the page's text shows
    @Test
    public void userInfo() throws Exception {
        enter("anna", "anna123");
        push(134, "anna\0\3");
        waitFor("operator", () -> room().level == 3);
        try (RawClient bob = join("bob", "bob456")) {
            waitFor("join info", () -> text().contains("\1\tbob\t\1 127.0.0.1 \t\2\t\1 127.0.0.1"));
            ask(0, "bob");
            waitFor("where bob is", () -> text().endsWith("bobLobby"));
            page.applet.showInfoText("from the page");
            waitFor("page's text", () -> text().endsWith("from the page"));
        }
    }

    // a friend the server keeps hidden is ignored: the room drops their lines (Roster.isIgnored)
    @Test
    public void ignoredUsers() throws Exception {
        dora();
        try (RawClient bob = join("bob", "bob456"); RawClient anna = join("anna", "anna123")) {
            bob.say("from bob");
            anna.say("from anna");
            waitFor("anna's line", () -> text().endsWith("from anna"));
            assertFalse(text().contains("from bob"));
        }
    }

    // the list (156) fills the tree in groups, 'U' brings the states (158), 163/159 a friend coming and going;
    // a friend added is kept by the server, which then tells of them
    @Test
    public void friendsList() throws Exception {
        try (RawClient a = join(1, "anna", "anna123")) {
            UserList u = dora();
            MenuBuilder anna = (MenuBuilder) u.findEntry("anna", false), bob = (MenuBuilder) u.findEntry("bob", false);
            waitFor("anna there (158)", () -> anna.online && anna.info.equals("Lobby"));
            assertSame(u.regularGroup, anna.parent);
            assertSame(u.findEntry("Work", true), u.findEntry("carl", false).parent);
            assertTrue(bob.hidden && !anna.hidden && !bob.online);
            try (RawClient b = join("bob", "bob456"); RawClient eve = join("eve", "")) {
                waitFor("bob comes (163)", () -> bob.online);
                u.addFriend("eve", "Work");
                waitFor("eve kept", () -> serverLog().contains("dora: friend eve in group \"Work\""));
            }
            waitFor("both gone (159)", () -> !bob.online && serverLog().contains("#1 -> 159 (5) \"eve\\x00\\x00\""));
        }
    }

    // a new friend goes to the named group, else the first one; the list stops at 50
    @Test
    public void friendRules() throws Exception {
        UserList u = dora();
        u.addFriend("x1", "Work");
        u.addFriend("x2", "none");
        assertSame(u.findEntry("Work", true), u.findEntry("x1", false).parent);
        assertSame(u.regularGroup, u.findEntry("x2", false).parent);
        for (int i = 3; u.items.size() < 50; i++) {
            u.addFriend("x" + i, "");
        }
        waitFor("47 kept", () -> serverLog().contains("friend x47 in"));
        u.addFriend("more", "");
        assertNull(u.findEntry("more", false));
        Thread.sleep(300);
        assertFalse(serverLog().contains("friend more"));
    }

    // the prompt's mode 0 asks 'V' on the last room tab's connection, 1 (0x06) and 2 ('V') on all; with no
    // room tab, the alert (popup mode 3); the side list follows the shown tab
    @Test
    public void namePrompt() throws Exception {
        enter("anna", "anna123");
        chat.roomTree.selected = chat.roomTree.findById(3);
        chat.roomTree.commitChange(false);
        waitFor("second room", () -> chat.findTab(null, 3, 0) != null && chat.findTab(null, 3, 0).users.first != null);
        Deck music = chat.findTab(null, 3, 0);
        assertSame(music.users, chat.memberPanel.session);
        ask(0, "bob");
        waitFor("mode 0 on one", () -> serverLog().contains("#1 <- 'V' (6) \"\\x04\\x00bob"));
        ask(1, "bob");
        waitFor("mode 1 on both", () -> serverLog().contains("#1 <- 0x06 (4)") && serverLog().contains("#2 <- 0x06 (4)"));
        assertFalse(serverLog().contains("#2 <- 'V'"));
        ask(2, "bob");
        waitFor("mode 2 on both", () -> serverLog().contains("#2 <- 'V' (6) \"\\x04\\x00bob"));
        chat.closeTab(music);
        chat.closeTab(room());
        ask(0, "bob");
        assertTrue(chat.popupDialog.isVisible() && chat.popupDialog.mode == 3);
    }

    // in a camera mode (Deck.roomMode, which nothing sets), the own entry starts the camera: the picture comes from
    // the code base every 30 s and shows above the list; closing the tab stops its thread
    @Test
    public void cameraPicture() throws Exception {
        enter("anna", "anna123");
        Roster users = room().users;
        waitFor("no camera in a plain room", () -> users.thread == null);
        room().roomMode = 0;
        push(134, "anna\0\2");
        waitFor("picture", () -> chat.memberPanel.getHeaderOffset() == 152
                && serverLog().matches("(?s).*GET \\(\\d+\\) \"/code/[\\w-]+\\d+anna\" -> 200 image/png.*"));
        assertEquals(30000, users.pauseMillis);
        chat.closeTab(room());
        assertNull(users.thread);
    }

    UserList dora() throws Exception {
        enter("dora", "dora789");
        // the list is loaded once it asks for the states ('U', its last step)
        waitFor("friends", () -> chat.memberPanel.items.size() == 3 && serverLog().contains("#1 <- 'U'"));
        return chat.memberPanel;
    }

    String text() {
        return text(room());
    }

    void ask(int mode, String name) {
        chat.namePrompt.openMode(mode);
        chat.namePrompt.input.setText(name);
        chat.namePrompt.handleAction(chat.namePrompt.okButton);
    }

    // as AWT hands a chosen item on: to its listener, else to its menu
    static void choose(MenuItem item) {
        item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
    }
}
