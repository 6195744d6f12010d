package chat.ui;

import static chat.ui.RawClient.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.TextUtils;
import app.client.Token;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import org.junit.Test;

// Room chat. amy is the applet, a guest in the lobby; bea is a bare client (RawClient) there.
public class RoomChatTest extends ChatTest {
    static final String A = Token.ESCAPE_BOLD, B = Token.ESCAPE_BOLD_OFF; // the nick's marks

    // the input line goes out as 0x01, the server relays it as 129 to all in the room, sender too; the page's
    // sendRaw goes the same way; a line with a blocked word is not sent
    @Test
    public void roomLineGoesToEveryoneInTheRoom() throws Exception {
        try (RawClient bea = amyWith("bea")) {
            room().inputField.setText("hello room");
            room().handleAction(room().inputField);
            assertEquals("\1amy\0hello room", bea.until(129));
            assertTrue(serverLog().contains("#1 <- 0x01 (13) \"\\x0b\\x00hello room\\x00\""));
            waitFor("own copy", () -> text(room()).endsWith(A + "amy" + B + "hello room"));
            String[] words = AppHost.blockedWords;
            boolean[][] flags = AppHost.wordFlags;
            AppHost.blockedWords = new String[] {"spam"};
            AppHost.wordFlags = new boolean[1][2];
            chat.sendRaw("more spam here");
            chat.sendRaw("from the page");
            AppHost.blockedWords = words;
            AppHost.wordFlags = flags;
            assertEquals("\1amy\0from the page", bea.until(129));
            assertFalse(serverLog().contains("spam"));
        }
    }

    // nick marks, its colour, actions, own nick highlighted; 144, 181, status line (145/152), batches
    // (139); the view keeps to its end
    @Test
    public void roomLinesAreDrawnWithTheirMarkup() throws Exception {
        try (RawClient bea = amyWith("bea")) {
            bea.say("plain");
            bea.say("\7waves");
            bea.say("hi amy");
            bea.send(2, "\6");
            bea.say("in colour");
            waitFor("bea", () -> text(room()).endsWith("in colour"));
            push(144, "system 144");
            push(181, "system 181");
            push(139, frame(129, "\1\2cat\0first") + frame(144, "second"));
            push(145, "\1status 145\0");
            waitFor("all", () -> text(room()).endsWith("second"));
            assertTrue(text(room()).endsWith(A + "bea" + B + "plain\n" + A + "bea " + B + "waves\n\n" + A + "bea" + B
                    + "hi amy\n" + A + "\1\5bea" + B + "\1\0in colour\nsystem 144\n\1\13system 181\n" + A + "cat" + B
                    + "first\nsecond"));
            waitFor("145", () -> "status 145".equals(room().statusLine));
            push(152, "on\0");
            waitFor("152", () -> "on".equals(room().statusLine));
            push(145, "\0");
            waitFor("off", () -> room().statusLine == null);
            for (int i = 0; i < 40; i++) {
                bea.say("line " + i);
            }
            waitFor("40", () -> text(room()).endsWith("line 39"));
            Scrollbar bar = (Scrollbar) room().view.getComponent(0);
            int shown = bar.getVisibleAmount();
            assertTrue(bar.getMaximum() > shown && bar.getValue() + shown == bar.getMaximum());
        }
    }

    // the tab bar shows the room again; closing the private tab sends its code (14: the room shares the
    // connection) and 0x07 (no private tab left); closing the room sends 'P', its open colour
    // palette closed first
    @Test
    public void tabBarSwitchesAndClosesTabs() throws Exception {
        try (RawClient bea = amyWith("bea")) {
            Deck room = room();
            bea.tell("amy", TextUtils.xorCipher("psst", "amy"));
            waitFor("tab", () -> chat.activeTab != null && chat.activeTab.type == 1);
            Deck priv = chat.findTab("bea", 1, 1);
            chat.tabBar.dispatchEvent(new MouseEvent(chat.tabBar, MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_MASK, room.tabButton.x + 3, room.tabButton.y + 3, 1, false));
            assertEquals(room, chat.activeTab);
            assertTrue(room.isVisible() && !priv.isVisible());
            press(priv.closeButton);
            assertEquals(14, bea.reply('b'));
            waitFor("0x07", () -> serverLog().contains("#1 <- 0x07"));
            press(room.colorBox);
            waitFor("palette", () -> room.colorList.isFocusOwner());
            java.awt.EventQueue.invokeAndWait(() -> press(room.closeButton));     // as a click: before the focus events
            assertEquals("amy\0", bea.until(130));
            assertTrue(serverLog().contains("#1 <- 'P'") && chat.tabs.isEmpty());
            waitFor("focus gone", () -> !room.colorList.isFocusOwner());
            java.awt.EventQueue.invokeAndWait(() -> { });    // after the focus events
            assertFalse(threw("focusLost"));
        }
    }

    // the topic from 135 is in the topic bar and scrolls on each tick
    @Test
    public void topicScrollsInTheTopicBar() throws Exception {
        enter("amy", "");
        assertEquals("Welcome to the lobby", chat.topicBar.text);
        int x = chat.topicBar.scrollX;
        waitFor("scrolls", () -> chat.topicBar.scrollX < x - 5);
    }

    // 141 sets amy away, 137 marks bea; away, 'M' goes out on each 300 s step (else only after traffic);
    // a private line gets the away code (16); 137 with flag 0 for amy ends it: 'M' only after
    // traffic again, no code, a tab
    @Test
    public void awayMarksAndKeepsAlive() throws Exception {
        try (RawClient bea = amyWith("bea")) {
            long t = System.currentTimeMillis();
            chat.connection.onTimer(t + 301000);
            chat.connection.onTimer(t + 602000);
            waitFor("one 'M'", () -> count("#1 <- 'M'") == 1);
            push(141, "gone\0fishing");
            push(137, "\1bea\0");
            waitFor("away, bea marked (137 comes after 141's line)", () -> text(room()).endsWith("\1\13gone\1\0fishing")
                    && room().users.findEntry("bea").bold);
            assertTrue(chat.settings.away);
            chat.connection.onTimer(t + 903000);
            chat.connection.onTimer(t + 1204000);
            waitFor("two more", () -> count("#1 <- 'M'") == 3);
            bea.tell("amy", TextUtils.xorCipher("there?", "amy"));
            assertEquals(16, bea.reply('b'));
            push(137, "\0amy\0");
            waitFor("back", () -> !chat.settings.away);   // set after the keep-alive's flag
            chat.connection.onTimer(t + 1505000);      // one 'M' for the code 16 sent since, then none
            chat.connection.onTimer(t + 1806000);
            bea.tell("amy", TextUtils.xorCipher("back?", "amy"));
            waitFor("a tab for bea", () -> chat.findTab("bea", 1, 1) != null);
            room().sendText("back");
            waitFor("the room line", () -> count("#1 <- 0x01") == 1);
            assertEquals(4, count("#1 <- 'M'"));
            assertEquals(1, count("#1 <- 0x03"));
        }
    }

    // 142, 143, 146, 147 reach the tab's Game, shown above the user list, 146/147 not while 151 has muted it;
    // an invitation not yet joined shows IntroPanel until its close box joins
    @Test
    public void quizFramesReachTheGame() throws Exception {
        enter("amy", "");
        Game g = room().game;
        push(142, "\7\0\0\0\3quiz\0Capital of France?");
        waitFor("invited", () -> g.intro.isVisible() && g.isVisible());
        assertEquals("quiz Capital of France?", g.caption);
        push(151, "\0");
        push(146, "muted");
        push(143, "\1Z\0\0\0round 1");
        waitFor("143", () -> "round 1".equals(g.caption));
        assertEquals("quiz", g.lines[0]);
        push(151, "\1");
        push(146, "hint");
        push(147, "score");
        waitFor("lines", () -> "score".equals(g.lines[1]));
        assertEquals("round 1 hint 1:30", g.caption + " " + g.lines[0] + " " + g.minutes + ":" + g.seconds);
        g.intro.dispatchEvent(new MouseEvent(g.intro, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_MASK,
                g.intro.width - 12, 10, 1, false));
        assertTrue(g.connected && !g.intro.isVisible() && !g.isVisible());
        push(142, "\7\0\0\0\3\1quiz\0next");
        waitFor("joined", () -> g.isVisible() && !g.intro.isVisible());
    }

    // 164's page, link line, dialog, notice; 162 and 161 (with '^') add items; joining another room with
    // items not seen brings the pop-up, whose OK opens the list; 162/3 clears it
    @Test
    public void noticesAndItems() throws Exception {
        enter("amy", "");
        PopupDialog pop = chat.popupDialog;
        push(164, "\2http://x.invalid/p\0");
        waitFor("page", () -> page.pages.contains("http://x.invalid/p"));
        push(164, "\3http://x.invalid/l\0");
        waitFor("link", () -> text(room()).endsWith("\b" + A + "\1\n\1\13http://x.invalid/l"));
        push(164, "\5\23http://x.invalid/go\3one\3two\0");
        waitFor("dialog", () -> pop.mode == 12 && "one".equals(pop.lines[0]) && "two".equals(pop.lines[1]));
        assertEquals("http://x.invalid/go", pop.target);
        push(164, "\4quizbot\0");
        waitFor("notice", () -> pop.mode == 7 && pop.lines[0].startsWith("quizbot"));
        pop.setVisible(false);
        push(162, "\1first\0\0");
        push(161, "\11\0\0\0\1second\0\0");
        waitFor("'^'", () -> serverLog().contains("#1 <- '^' (4) \"\\x09\\x00\\x00\\x00\""));
        ItemListPanel l = chat.itemList;
        waitFor("items", () -> l.items.size() == 2 && l.pendingCount == 2);
        ListEntry cafe = chat.roomTree.findById(2);
        chat.switchTo(cafe.label, cafe.id, cafe.port, false);
        waitFor("pop-up", () -> pop.isVisible() && pop.mode == 5 && pop.lines[0].endsWith("2")
                && chat.findTab(null, 2, 0) != null && chat.findTab(null, 2, 0).users.findEntry("amy") != null);
        // (the cafe's 131 brings the pop-up and then selects the first new item; its 132 comes after)
        pop.handleAction(pop.confirmButton);
        assertTrue(l.isVisible() && l.selected == 0);
        waitFor("seen", () -> l.pendingCount == 0);
        assertTrue(server.push("amy", 2, 162, "\3"));
        waitFor("cleared", () -> l.items.isEmpty());
    }

    // decodeLine: colour from the first byte, nick markers, actions, private lines deciphered, 0x13 pages
    // fetched; no nick, no line
    @Test
    public void decodeLineBuildsTheMarkup() throws Exception {
        enter("amy", "");
        assertEquals(A + "bea" + B + "hi", chat.decodeLine("\1bea\0hi", false));
        assertEquals(A + "\1\5bea" + B + "\1\0hi", chat.decodeLine("\6bea\0hi", false));
        assertEquals(A + "bea" + B + "hi", chat.decodeLine("\1\2bea\0hi", false));
        assertEquals(A + "bea " + B + "waves", chat.decodeLine("\1bea\0\7waves", false));
        assertEquals(A + "bea" + B + "hi", chat.decodeLine("\1bea\0" + TextUtils.xorCipher("hi", "amy"), true));
        assertEquals(A + "bea" + B + A + "\1\13" + "0;;;", chat.decodeLine("\1bea\0\23page", false));
        assertTrue(serverLog().contains("http GET (10) \"/code/page\""));
        assertTrue(chat.decodeLine("\1bea", false) == null && chat.decodeLine("\1\0hi", false) == null);
    }

    // a blocked word counts anywhere, or with its flags only standing alone on that side; two rooms not checked
    @Test
    public void blockedWordsHonourTheirFlags() {
        String[] words = AppHost.blockedWords;
        boolean[][] flags = AppHost.wordFlags;
        AppHost.blockedWords = new String[] {"bad", "ugly"};
        AppHost.wordFlags = new boolean[][] {{true, false}, {true, true}};
        String blocked = "";
        for (String t : new String[] {"so bad", "badly", "sobad", "ugly", "an ugly one", "ugly!", "smugly"}) {
            blocked += AppHost.containsBlockedWord(t, 1) ? t + "," : "";
        }
        assertFalse(AppHost.containsBlockedWord("so bad", 127) || AppHost.containsBlockedWord("so bad", 62));
        AppHost.blockedWords = words;
        AppHost.wordFlags = flags;
        assertEquals("so bad,badly,ugly,an ugly one,", blocked);
    }

    // 139 hands on each [len][type][payload]; a length past the end is cut, one under 3 drops the rest
    @Test
    public void batchSplitsItsRecords() throws Exception {
        enter("amy", "");
        push(139, frame(144, "one") + frame(144, "two") + "\2\0\220" + frame(144, "never"));
        push(139, frame(144, "three") + "\77\0\220four");
        waitFor("four", () -> text(room()).endsWith("four"));
        assertTrue(text(room()).endsWith("one\ntwo\nthree\nfour"));
    }
}
