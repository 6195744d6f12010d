package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.client.MessageList;
import app.client.TextLine;
import app.client.TextUtils;
import app.client.Token;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

// Jobs E1-E3: private lines out and in, auto-replies, the peer's notices, the request queue. amy is the
// applet; the others are bare clients (LoginTest.Raw) in the lobby.
public class PrivateChatTest extends ChatTest {

    // E1: Enter and a double-click on a user hand it to the room tab (the command handed on with it is blank,
    // UserList:183/493, so no tab opens: openTabFor stands in); a private tab sends its line in the 0x03
    // envelope ciphered for the peer, and the server hands it on as 133 unchanged
    @Test
    public void privateLineGoesOutCipheredForThePeer() throws Exception {
        try (LoginTest.Raw bea = enter("bea")) {
            UserList list = chat.memberPanel;
            int y = 0;
            while (y < 300 && (list.session.selected == null || !list.session.selected.label.equals("bea"))) {
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 60, y += 3, 1, false));
            }
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            assertEquals("bea", room().peer);
            room().peer = null;
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 60, y, 2, false));
            assertEquals("bea", room().peer);
            Deck tab = chat.openTabFor("bea", 1, 1);
            String say = "a line longer than the nick";
            tab.inputField.setText(say);
            tab.handleAction(tab.inputField);
            String line = bea.until(133);
            assertEquals("\1amy\0" + TextUtils.xorCipher(say, "bea"), line);
            assertEquals(say, TextUtils.xorCipher(line.substring(5), "bea"));
            assertTrue(serverLog().contains(" <- 0x03 (35) \"\\x04\\x00bea\\x00\\x1b\\x00"));
            waitFor("own line", () -> text(tab).endsWith("amy" + Token.ESCAPE_PREFIX_B + "\1\0" + say));
        }
    }

    // E2: a line from a user opens a private tab, the next goes into it; with queueing set a new one is queued
    @Test
    public void privateLinesGoToATabOrTheQueue() throws Exception {
        try (LoginTest.Raw bea = enter("bea"); LoginTest.Raw cat = enter("cat")) {
            tell(bea, "amy", TextUtils.xorCipher("hello from bea", "amy"));
            waitFor("tab for bea", () -> chat.findTab("bea", 1, 1) != null);
            tell(bea, "amy", TextUtils.xorCipher("and again", "amy"));
            Deck tab = chat.findTab("bea", 1, 1);
            waitFor("both lines in it", () -> text(tab).contains("hello from bea") && text(tab).contains("and again"));
            chat.settings.notifyOn = true;
            tell(cat, "amy", TextUtils.xorCipher("may I?", "amy"));
            waitFor("cat queued", () -> chat.userListView.isVisible() && chat.userListView.items.size() == 1);
            MenuNode queued = (MenuNode) chat.userListView.items.elementAt(0);
            assertEquals("cat", queued.name);
            assertTrue(((String) queued.children.elementAt(0)).endsWith("may I?"));
            assertNull(chat.findTab("cat", 1, 1));
            assertEquals(2, chat.tabs.size());
        }
    }

    // E2: the peer's notices 13-18 show in its open tab; without a tab they are dropped; any other single
    // byte is a line
    @Test
    public void peerNoticesShowInTheOpenTab() throws Exception {
        try (LoginTest.Raw bea = enter("bea"); LoginTest.Raw cat = enter("cat")) {
            tell(bea, "amy", TextUtils.xorCipher("hi", "amy"));
            waitFor("tab for bea", () -> chat.findTab("bea", 1, 1) != null);
            Deck tab = chat.findTab("bea", 1, 1);
            for (char code = 13; code <= 18; code++) {
                tell(bea, "amy", "" + TextUtils.xorChars(code, 'a'));
            }
            waitFor("six notices", () -> lines(tab).size() == 7);
            for (int i = 1; i < 7; i++) {
                String notice = ((TextLine) lines(tab).elementAt(i)).getLabel();
                assertTrue(notice, notice.startsWith("\1\u000b") && notice.contains("bea"));
            }
            tell(cat, "amy", "" + TextUtils.xorChars('\u0010', 'a'));
            tell(cat, "amy", "" + TextUtils.xorChars('\u0013', 'a'));
            waitFor("a one-byte line", () -> chat.findTab("cat", 1, 1) != null && lines(chat.findTab("cat", 1, 1)).size() == 1);
        }
    }

    // E2, routeMessage's order: an operator's line always opens a tab; then ignored (0x12), away (0x10,
    // unless queueing), too many tabs (0x11), queue; 0x07 follows a reply when no private tab is open
    @Test
    public void autoRepliesFollowTheRoutingOrder() throws Exception {
        try (LoginTest.Raw bea = enter("bea"); LoginTest.Raw cat = enter("cat")) {
            server.push("amy", 1, 128, "\0\4dan\0");
            try (LoginTest.Raw dan = enter("dan")) {
                room().users.findEntry("bea").marked = true;
                server.push("amy", 1, 141, "back soon\0amy");
                waitFor("away", () -> chat.settings.away);
                tell(bea, "amy", "x1");
                assertEquals(0x12, reply(bea, 'b'));
                tell(cat, "amy", "x2");
                assertEquals(0x10, reply(cat, 'c'));
                waitFor("0x07 sent", () -> serverLog().contains("#1 <- 0x07"));
                tell(dan, "amy", "x3");
                waitFor("operator's tab", () -> chat.findTab("dan", 1, 1) != null);
                chat.settings.lockOn = true;
                chat.settings.countValue = 1;
                chat.settings.notifyOn = true;
                tell(cat, "amy", "x4");
                assertEquals(0x11, reply(cat, 'c'));
                chat.settings.lockOn = false;
                tell(cat, "amy", "x5");
                waitFor("queued while away", () -> chat.userListView.items.size() == 1);
                assertEquals(3, count("#1 <- 0x03"));
                assertEquals(2, count("#1 <- 0x07"));
            }
        }
    }

    // E2: at most five auto-replies until 7 s pass after the last one, and none while throttled (code 5)
    @Test
    public void autoRepliesAreRateLimited() throws Exception {
        try (LoginTest.Raw bea = enter("bea"); LoginTest.Raw cat = enter("cat")) {
            room().users.findEntry("bea").marked = true;
            for (int i = 0; i < 7; i++) {
                tell(bea, "amy", "x" + i);
            }
            for (int i = 0; i < 5; i++) {
                assertEquals(0x12, reply(bea, 'b'));
            }
            syncWith(cat, "c1");
            assertEquals(5, count("#1 <- 0x03"));
            waitFor("count cleared", () -> chat.sendCount == 0);
            server.push("amy", 1, 150, "\5");
            waitFor("throttled", () -> chat.throttled);
            tell(bea, "amy", "x7");
            syncWith(cat, "c2");
            assertEquals(5, count("#1 <- 0x03"));
        }
    }

    // E3: the queue shows each request with its count; previous/next move; accept opens the tab with the
    // queued lines, refuse sends 13, ignore marks the user and sends 18, closing refuses the current one
    @Test
    public void requestQueueAcceptsRefusesAndIgnores() throws Exception {
        try (LoginTest.Raw bea = enter("bea"); LoginTest.Raw cat = enter("cat"); LoginTest.Raw dan = enter("dan");
             LoginTest.Raw eve = enter("eve")) {
            chat.settings.notifyOn = true;
            WordListPanel queue = chat.userListView;
            tell(bea, "amy", TextUtils.xorCipher("first", "amy"));
            tell(bea, "amy", TextUtils.xorCipher("second", "amy"));
            waitFor("bea queued", () -> queue.items.size() == 1 && ((MenuNode) queue.items.elementAt(0)).children.size() == 2);
            tell(cat, "amy", "c");
            waitFor("cat queued", () -> queue.items.size() == 2);
            tell(dan, "amy", "d");
            waitFor("dan queued", () -> queue.items.size() == 3);
            tell(eve, "amy", "e");
            waitFor("four", () -> queue.items.size() == 4);
            assertTrue(queue.isVisible() && queue.getParent() == chat && queue.nextButton.isVisible());
            assertEquals(3, queue.currentIndex);
            click(queue.nextButton);
            assertEquals(3, queue.currentIndex);
            for (int i = 0; i < 4; i++) {
                click(queue.prevButton);
            }
            assertEquals(0, queue.currentIndex);
            click(queue.saveButton);
            Deck tab = chat.findTab("bea", 1, 1);
            waitFor("queued lines in the tab", () -> text(tab).contains("first") && text(tab).contains("second"));
            click(queue.skipButton);
            assertEquals(13, reply(cat, 'c'));
            click(queue.markButton);
            assertEquals(0x12, reply(dan, 'd'));
            assertTrue(room().users.findEntry("dan").marked);
            assertFalse(queue.nextButton.isVisible());
            queue.dispatchEvent(new MouseEvent(queue, MouseEvent.MOUSE_CLICKED, 0, 0, queue.width - 12, 10, 1, false));
            assertEquals(13, reply(eve, 'e'));
            assertFalse(queue.isVisible());
            tell(dan, "amy", "again");
            assertEquals(0x12, reply(dan, 'd'));
        }
    }

    // amy logs in (first call) and a bare client joins the lobby; amy's list shows it
    LoginTest.Raw enter(String nick) throws Exception {
        if (room() == null) {
            login("amy", "");
            waitFor("lobby", () -> room() != null);
        }
        LoginTest.Raw r = new LoginTest.Raw(server.portOf(1));
        r.login(nick, "Lobby", "");
        r.until(132);
        waitFor(nick + " listed", () -> room().users.findEntry(nick) != null);
        return r;
    }

    Deck room() {
        return chat.findTab(null, 1, 0);
    }

    // a private line or control byte as Deck.sendText and AppHost.sendAutoReply send it
    static void tell(LoginTest.Raw r, String to, String data) throws IOException {
        String p = LoginTest.Raw.field(to + '\0') + LoginTest.Raw.field(data);
        r.s.getOutputStream().write(TextUtils.toByteArray(TextUtils.packInt(p.length() + 3) + '\3' + p));
    }

    // the control byte in the next 133, deciphered with the receiver's initial
    static int reply(LoginTest.Raw r, char initial) throws IOException {
        String p = r.until(133);
        assertEquals(p.indexOf(0) + 2, p.length());
        return TextUtils.xorChars(p.charAt(p.length() - 1), initial);
    }

    // the lines sent before are handled once a line from this user has opened its tab
    void syncWith(LoginTest.Raw r, String line) throws Exception {
        tell(r, "amy", TextUtils.xorCipher(line, "amy"));
        waitFor("line " + line, () -> chat.findTab("cat", 1, 1) != null && text(chat.findTab("cat", 1, 1)).contains(line));
    }

    int count(String s) {
        return serverLog().split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    // a press and a release, as the mouse gives them
    static void click(java.awt.Component b) {
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, 0, 0, 3, 3, 1, false));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, 0, 0, 3, 3, 1, false));
    }

    static Vector lines(Deck d) {
        try {
            java.lang.reflect.Field f = MessageList.class.getDeclaredField("lines");
            f.setAccessible(true);
            return (Vector) f.get(d.view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Deck d) {
        StringBuilder sb = new StringBuilder();
        for (Object l : lines(d)) {
            sb.append(((TextLine) l).getLabel()).append('\n');
        }
        return sb.toString().trim();
    }
}
