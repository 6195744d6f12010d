package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.client.TextLine;
import app.client.TextUtils;
import app.client.Token;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

// Private lines out and in, auto-replies, the peer's notices, the request queue. amy is the
// applet; the others are bare clients (RawClient) in the lobby.
public class PrivateChatTest extends ChatTest {

    // Enter and a double-click on a user in the room's list open the private tab or bring it forward (the
    // room tab's peer stays unset); a private tab sends its line in the 0x03 envelope ciphered for the peer, and
    // the server hands it on as 133 unchanged
    @Test
    public void privateLineGoesOutCipheredForThePeer() throws Exception {
        try (RawClient bea = amyWith("bea")) {
            UserList list = chat.memberPanel;
            int y = 0;
            while (y < 300 && (list.session.selected == null || !list.session.selected.label.equals("bea"))) {
                list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 60, y += 3, 1, false));
            }
            waitFor("the list has the keys", list::isFocusOwner);
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            assertTrue(chat.findTab("bea", 1, 1) != null);
            chat.showTab(room());
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK, 60, y, 2, false));
            Deck tab = chat.findTab("bea", 1, 1);
            assertEquals(chat.activeTab, tab);
            assertNull(room().peer);
            String say = "a line longer than the nick";
            tab.inputField.setText(say);
            tab.handleAction(tab.inputField);
            String line = bea.until(133);
            assertEquals("\1amy\0" + TextUtils.xorCipher(say, "bea"), line);
            assertEquals(say, TextUtils.xorCipher(line.substring(5), "bea"));
            assertTrue(serverLog().contains(" <- 0x03 (35) \"\\x04\\x00bea\\x00\\x1b\\x00"));
            waitFor("own line", () -> text(tab).endsWith("amy" + Token.ESCAPE_BOLD_OFF + "\1\0" + say));
        }
    }

    // a line from a user opens a private tab, the next goes into it; with queueing set a new one is queued
    @Test
    public void privateLinesGoToATabOrTheQueue() throws Exception {
        try (RawClient bea = amyWith("bea"); RawClient cat = amyWith("cat")) {
            bea.tell("amy", TextUtils.xorCipher("hello from bea", "amy"));
            waitFor("tab for bea", () -> chat.findTab("bea", 1, 1) != null);
            bea.tell("amy", TextUtils.xorCipher("and again", "amy"));
            Deck tab = chat.findTab("bea", 1, 1);
            waitFor("both lines in it", () -> text(tab).contains("hello from bea") && text(tab).contains("and again"));
            chat.settings.queueOn = true;
            cat.tell("amy", TextUtils.xorCipher("may I?", "amy"));
            waitFor("cat queued", () -> chat.requestQueue.isVisible() && chat.requestQueue.items.size() == 1
                    && ((MenuNode) chat.requestQueue.items.elementAt(0)).children.size() == 1);     // its line comes last
            MenuNode queued = (MenuNode) chat.requestQueue.items.elementAt(0);
            assertEquals("cat", queued.name);
            assertTrue(((String) queued.children.elementAt(0)).endsWith("may I?"));
            assertNull(chat.findTab("cat", 1, 1));
            assertEquals(2, chat.tabs.size());
        }
    }

    // with the room closed and a private tab holding the connection, a line from another user opens its tab
    @Test
    public void privateLineAfterTheRoomClosed() throws Exception {
        try (RawClient bea = amyWith("bea"); RawClient cat = amyWith("cat")) {
            bea.tell("amy", TextUtils.xorCipher("hi", "amy"));
            waitFor("tab for bea", () -> chat.findTab("bea", 1, 1) != null);
            Deck room = room();
            java.awt.EventQueue.invokeAndWait(() -> press(room.closeButton));
            waitFor("left", () -> serverLog().contains("#1 <- 'P'"));
            cat.tell("amy", TextUtils.xorCipher("still there?", "amy"));
            waitFor("tab for cat", () -> chat.findTab("cat", 1, 1) != null && text(chat.findTab("cat", 1, 1)).contains("still there?"));
        }
    }

    // the peer's notices 13-18 show in its open tab; without a tab they are dropped; any other single
    // byte is a line
    @Test
    public void peerNoticesShowInTheOpenTab() throws Exception {
        try (RawClient bea = amyWith("bea"); RawClient cat = amyWith("cat")) {
            bea.tell("amy", TextUtils.xorCipher("hi", "amy"));
            waitFor("tab for bea", () -> chat.findTab("bea", 1, 1) != null);
            Deck tab = chat.findTab("bea", 1, 1);
            for (char code = 13; code <= 18; code++) {
                bea.tell("amy", "" + TextUtils.xorChars(code, 'a'));
            }
            waitFor("six notices", () -> lines(tab).size() == 7);
            for (int i = 1; i < 7; i++) {
                String notice = ((TextLine) lines(tab).elementAt(i)).getLabel();
                assertTrue(notice, notice.startsWith("\1\u000b") && notice.contains("bea"));
            }
            cat.tell("amy", "" + TextUtils.xorChars('\u0010', 'a'));
            cat.tell("amy", "" + TextUtils.xorChars('\u0013', 'a'));
            waitFor("a one-byte line", () -> chat.findTab("cat", 1, 1) != null && lines(chat.findTab("cat", 1, 1)).size() == 1);
        }
    }

    // routeMessage's order: an operator's line always opens a tab; then ignored (0x12), away (0x10,
    // unless queueing), too many tabs (0x11), queue; 0x07 follows a reply when no private tab is open
    @Test
    public void autoRepliesFollowTheRoutingOrder() throws Exception {
        try (RawClient bea = amyWith("bea"); RawClient cat = amyWith("cat")) {
            server.push("amy", 1, 128, "\0\4dan\0");
            try (RawClient dan = amyWith("dan")) {
                room().users.findEntry("bea").marked = true;
                server.push("amy", 1, 141, "back soon\0amy");
                waitFor("away", () -> chat.settings.away);
                bea.tell("amy", "x1");
                assertEquals(0x12, bea.reply('b'));
                cat.tell("amy", "x2");
                assertEquals(0x10, cat.reply('c'));
                waitFor("0x07 sent", () -> serverLog().contains("#1 <- 0x07"));
                dan.tell("amy", "x3");
                waitFor("operator's tab", () -> chat.findTab("dan", 1, 1) != null);
                chat.settings.limitPrivateOn = true;
                chat.settings.maxPrivate = 1;
                chat.settings.queueOn = true;
                cat.tell("amy", "x4");
                assertEquals(0x11, cat.reply('c'));
                chat.settings.limitPrivateOn = false;
                cat.tell("amy", "x5");
                waitFor("queued while away", () -> chat.requestQueue.items.size() == 1);
                assertEquals(3, count("#1 <- 0x03"));
                assertEquals(2, count("#1 <- 0x07"));
            }
        }
    }

    // at most five auto-replies until 7 s pass after the last one, and none while throttled (code 5)
    @Test
    public void autoRepliesAreRateLimited() throws Exception {
        try (RawClient bea = amyWith("bea"); RawClient cat = amyWith("cat")) {
            room().users.findEntry("bea").marked = true;
            for (int i = 0; i < 7; i++) {
                bea.tell("amy", "x" + i);
            }
            for (int i = 0; i < 5; i++) {
                assertEquals(0x12, bea.reply('b'));
            }
            syncWith(cat, "c1");
            assertEquals(5, count("#1 <- 0x03"));
            waitFor("count cleared", () -> chat.sendCount == 0);
            server.push("amy", 1, 150, "\5");
            waitFor("throttled", () -> chat.throttled);
            bea.tell("amy", "x7");
            syncWith(cat, "c2");
            assertEquals(5, count("#1 <- 0x03"));
        }
    }

    // the queue shows each request with its count; previous/next move; accept opens the tab with the
    // queued lines, refuse sends 13, ignore marks the user and sends 18, closing refuses the current one
    @Test
    public void requestQueueAcceptsRefusesAndIgnores() throws Exception {
        try (RawClient bea = amyWith("bea"); RawClient cat = amyWith("cat"); RawClient dan = amyWith("dan");
             RawClient eve = amyWith("eve")) {
            chat.settings.queueOn = true;
            WordListPanel queue = chat.requestQueue;
            bea.tell("amy", TextUtils.xorCipher("first", "amy"));
            bea.tell("amy", TextUtils.xorCipher("second", "amy"));
            waitFor("bea queued", () -> queue.items.size() == 1 && ((MenuNode) queue.items.elementAt(0)).children.size() == 2);
            cat.tell("amy", "c");
            waitFor("cat queued", () -> queue.items.size() == 2);
            dan.tell("amy", "d");
            waitFor("dan queued", () -> queue.items.size() == 3);
            eve.tell("amy", "e");
            waitFor("four", () -> queue.items.size() == 4 && ((MenuNode) queue.items.elementAt(3)).children.size() == 1);
            assertTrue(queue.isVisible() && queue.getParent() == chat && queue.nextButton.isVisible());
            assertEquals(3, queue.currentIndex);
            press(queue.nextButton);
            assertEquals(3, queue.currentIndex);
            for (int i = 0; i < 4; i++) {
                press(queue.prevButton);
            }
            assertEquals(0, queue.currentIndex);
            press(queue.acceptButton);
            Deck tab = chat.findTab("bea", 1, 1);
            waitFor("queued lines in the tab", () -> text(tab).contains("first") && text(tab).contains("second"));
            press(queue.refuseButton);
            assertEquals(13, cat.reply('c'));
            press(queue.ignoreButton);
            assertEquals(0x12, dan.reply('d'));
            assertTrue(room().users.findEntry("dan").marked);
            assertFalse(queue.nextButton.isVisible());
            queue.dispatchEvent(new MouseEvent(queue, MouseEvent.MOUSE_CLICKED, 0, 0, queue.width - 12, 10, 1, false));
            assertEquals(13, eve.reply('e'));
            assertFalse(queue.isVisible());
            dan.tell("amy", "again");
            assertEquals(0x12, dan.reply('d'));
        }
    }

    // the lines sent before are handled once a line from this user has opened its tab
    void syncWith(RawClient r, String line) throws Exception {
        r.tell("amy", TextUtils.xorCipher(line, "amy"));
        waitFor("line " + line, () -> chat.findTab("cat", 1, 1) != null && text(chat.findTab("cat", 1, 1)).contains(line));
    }
}
