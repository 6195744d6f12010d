package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.ArrowButton;
import app.session.ByteTextDecoder;
import chatserver.ChatServer;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import org.junit.Test;

// Connecting, logging in (also from the page), refusals, logging out, status codes, and the server's login rules.
public class LoginTest extends ChatTest {

    // the key message sets the connection's key and the login panel shows the room and its server
    @Test
    public void connectSetsTheKeyAndShowsTheRoom() throws Exception {
        assertTrue(serverLog().contains("#1 -> 138 (16)"));
        assertFalse(java.util.Arrays.equals(new byte[8], chat.connection.findChannel(1).keyBytes));
        assertEquals(server.portOf(1), chat.loginPanel.port);
        assertTrue(chat.loginPanel.loginButton.isEnabled());
    }

    // a registered login opens the room tab with topic and users, keeps the rank; the other user sees the join
    @Test
    public void registeredLoginOpensTheRoomAndOthersSeeIt() throws Exception {
        try (RawClient watcher = join(1, "watcher", "")) {
            login("anna", "anna123");
            assertEquals("\0\2anna\0", watcher.until(128));
            waitFor("room tab", () -> chat.activeTab != null && chat.activeTab.users.size() == 2);
        }
        assertEquals("Welcome to the lobby", chat.activeTab.topic);
        assertFalse(chat.loginPanel.isVisible());
        assertEquals(2, chat.settings.level);
        assertTrue(serverLog().contains("anna (registered) joins Lobby"));
    }

    // the page's login(nick, hex password) is used by the connection that opens next, as run() orders it
    @Test
    public void pageLoginIsUsedOnTheNextConnection() throws Exception {
        String hex = "";
        for (char c : "bob456".toCharArray()) {
            hex += String.format("%02x", c ^ 0xff);
        }
        page.applet.login("bob", hex);
        assertEquals("bob", page.applet.getUserLogin());
        assertEquals("bob", chat.loginPanel.nameField.getText());
        chat.connection.closeAll();
        chat.showLoginPanels();
        waitFor("logged in", () -> chat.activeTab != null);
        assertTrue(serverLog().contains("bob (registered) joins Lobby"));
    }

    // name taken (re-submitted once), password missing, password wrong: each stage, and the button back
    @Test
    public void refusedLoginsShowTheirStage() throws Exception {
        try (RawClient other = join(1, "gus", "")) {
            assertEquals(2, refused("gus", ""));
        }
        assertEquals(2, count("#1 -> 150 (1) \"\\x00\""));
        assertEquals(5, refused("anna", ""));
        assertEquals(4, refused("anna", "nope"));
    }

    // LoginPanel.showCode: every refusal code before the room opens maps to its stage
    @Test
    public void refusalCodesMapToStages() throws Exception {
        int[][] map = {{1, 3}, {2, 3}, {3, 6}, {4, 9}, {7, 5}, {8, 5}, {9, 3}, {10, 10}, {11, 9}, {'$', 11}};
        for (int[] m : map) {
            chat.loginPanel.loginButton.setEnabled(false);
            chat.onText(150, "" + (char) m[0], chat.connection.findChannel(1));
            assertEquals("code " + m[0], m[1], stage());
            assertTrue(chat.loginPanel.loginButton.isEnabled() && chat.loginPanel.isVisible());
        }
    }

    // the bottom-right arrow, OK: back to the login panel on a new connection; before login it leaves (exitChat)
    @Test
    public void arrowLogsOutAndLeaves() throws Exception {
        enter("gus");
        clickArrow();
        assertTrue(chat.popupDialog.isVisible() && chat.popupDialog.mode == 0);
        chat.popupDialog.handleAction(chat.popupDialog.confirmButton);
        waitFor("login panel", () -> chat.loginPanel.isVisible() && serverLog().contains("#2 -> 138"));
        waitFor("#1 closed", () -> serverLog().contains("#1 closed"));      // logged by #1's own thread
        assertEquals("", chat.nick);
        assertEquals(0, chat.tabs.size());
        clickArrow();
        assertEquals(1, chat.popupDialog.mode);
        chat.popupDialog.handleAction(chat.popupDialog.confirmButton);
        assertFalse(chat.popupDialog.isVisible());
    }

    // status codes in a room: system lines, the flood throttle, the version page, disconnect
    @Test
    public void statusCodesInARoom() throws Exception {
        enter("gus");
        waitFor("greeting shown", () -> lines(chat.activeTab).size() == 1);     // 131's line, the last on its way
        int before = lines(chat.activeTab).size();
        for (int c : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 12, 13, 14, 15}) {
            server.push("gus", 1, 150, "" + (char) c);
        }
        waitFor("system lines", () -> lines(chat.activeTab).size() == before + 14);
        assertTrue(chat.throttled);
        chat.sendAutoReply("zed", '\u0010', 1);
        chat.connection.broadcastCode('M', -1);
        waitFor("keep-alive", () -> serverLog().contains("<- 'M'"));
        assertFalse(serverLog().contains("<- 0x03"));
        server.push("gus", 1, 150, "#");
        waitFor("version page", () -> chat.popupDialog.isVisible() && chat.popupDialog.mode == 9);
        assertEquals(ByteTextDecoder.getVersion(), chat.popupDialog.lines[0]);
        server.push("gus", 1, 150, "\u0010");
        waitFor("disconnected", () -> serverLog().contains("#1 closed") && lines(chat.activeTab).size() == before + 15);
        assertFalse(chat.connection.hasActive());
        chat.popupDialog.handleAction(chat.popupDialog.cancelButton);     // the version box closed: the lost box
        assertTrue(chat.popupDialog.isVisible() && chat.popupDialog.mode == 2 && chat.popupDialog.confirmButton.isVisible());
    }

    // kicked from the only room (0x11) -> login panel; then the server stops: lost ('!'), OK, failed (' ')
    @Test
    public void kickedLostAndFailed() throws Exception {
        enter("gus");
        server.push("gus", 1, 150, "\u0011");
        waitFor("kicked", () -> chat.tabs.size() == 0 && chat.loginPanel.isVisible() && serverLog().contains("#2 -> 138"));
        waitFor("'P' on #1", () -> serverLog().contains("#1 <- 'P'"));     // logged by #1's own thread
        enter("gus");
        server.stop();
        waitFor("lost", () -> chat.popupDialog.isVisible() && chat.popupDialog.mode == 2);
        chat.popupDialog.handleAction(chat.popupDialog.confirmButton);
        waitFor("failed", () -> chat.popupDialog.isVisible() && chat.popupDialog.mode == 3);
    }

    // server rules: password check, each refusal, the rank in 149, a room full, a name taken
    @Test
    public void serverRefusesByTheRules() throws Exception {
        Properties p = new Properties();
        p.setProperty("rooms.1", "Lobby|1|0|7001");
        p.setProperty("room.capacity", "1");
        p.setProperty("user.anna", "pw1");
        ChatServer s = new ChatServer(p);
        s.setLog(new PrintStream(new ByteArrayOutputStream()));
        s.start(true);
        int port = s.portOf(1);
        try (RawClient anna = new RawClient(port)) {
            assertEquals("\u0096\u0008", reply(port, "anna", "Lobby", "", 0));
            assertEquals("\u0096\u0007", reply(port, "anna", "Lobby", "pw2", 0));
            assertEquals("\u0096\u0007", reply(port, "zed", "Lobby", "pw1", 0));
            assertEquals("\u0096\u0004", reply(port, "zed", "Attic", "", 0));
            assertEquals("\u0096\u0001", reply(port, "zed", "Lobby", "", 1));
            anna.login("anna", "Lobby", "pw1");
            assertEquals(2, anna.until(149).charAt(1));
            assertEquals("\u0096\u0003", reply(port, "zed", "Lobby", "", 0));
            assertEquals("\u0096\u0000", reply(port, "ANNA", "Lobby", "pw1", 0));
        } finally {
            s.stop();
        }
    }

    // frames both ways with a length over 255: the applet's room line out, a long topic in
    @Test
    public void longFramesBothWays() throws Exception {
        enter("gus");
        String text = new String(new char[300]).replace('\0', 'x') + '\u00e9';
        try (RawClient zed = join(1, "zed", "")) {
            chat.sendRaw(text);
            assertEquals("\u0001gus\0" + text, zed.until(129));
        }
        server.push("gus", 1, 135, text);
        waitFor("topic", () -> text.equals(chat.activeTab.topic));
    }

    void enter(String nick) throws InterruptedException {
        waitFor("key", () -> chat.loginPanel.isVisible() && chat.connection.findChannel(1).keyBytes != null);
        login(nick, "");
        waitFor("room", () -> chat.activeTab != null && chat.activeTab.users.size() > 0);
        assertEquals(0, chat.settings.level);
    }

    int refused(String nick, String pw) throws Exception {
        login(nick, pw);
        waitFor("button back", () -> chat.loginPanel.loginButton.isEnabled() && chat.loginPanel.isVisible());
        waitForLoginPanel();                // the button comes back before the panel clears its password field
        return stage();
    }

    int stage() throws Exception {
        java.lang.reflect.Field f = LoginPanel.class.getDeclaredField("stage");
        f.setAccessible(true);
        return f.getInt(chat.loginPanel);
    }

    void clickArrow() {
        for (Component c : chat.getComponents()) {
            if (c instanceof ArrowButton && c.isVisible() && c.getBounds().contains(chat.width - 20, chat.height - 20)) {
                press(c);
            }
        }
    }

    // the first frame a login gets back, type as the first char; badKey spoils the key proof of the header
    static String reply(int port, String nick, String room, String pw, int badKey) throws IOException {
        try (RawClient r = new RawClient(port)) {
            r.key[2] ^= badKey;
            r.login(nick, room, pw);
            return r.read();
        }
    }
}
