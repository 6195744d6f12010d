package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import unnamed.ChatFixture;

public class HostTest {
    ChatServer server;
    ChatFixture page;

    @Before
    public void start() throws Exception {
        server = ChatServer.load("stubs/chatserver.properties");
        server.setLog(new java.io.PrintStream(java.io.OutputStream.nullOutputStream()));
        server.start(true);
        page = new ChatFixture(server.httpBase(), server.roomList(), "default;1");
    }

    @After
    public void stop() throws Exception {
        page.close();
        server.stop();
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    // A2: behind the check the chat panel is built and shown, the login panel comes over it, tick() runs
    @Test
    public void chatIsBuiltWithTheLoginPanelOverIt() throws Exception {
        AppHost chat = page.chat;
        waitFor("login panel", () -> chat.inputBar.isVisible());
        assertTrue(chat.isVisible() && chat.painted);
        assertEquals("Lobby", chat.inputBar.serverName);
        assertEquals(1, chat.inputBar.serverPort);
        waitFor("tick", () -> chat.userList.lastRefresh > 0);
    }

    // A3: a resize lays the panel out again
    @Test
    public void resizeLaysThePanelOut() throws Exception {
        AppHost chat = page.chat;
        waitFor("login panel", () -> chat.inputBar.isVisible());
        page.frame.setSize(900, 620);
        waitFor("relayout", () -> chat.width == page.applet.getWidth() && chat.width > 800);
        assertEquals((chat.width - 530) / 2, chat.inputBar.getX());
        assertEquals(chat.width - 209, chat.scrollBar.getX());
    }

    // A4: stop() closes the chat: panel removed and destroyed, connections closed, the image loader released
    @Test
    public void stopClosesTheChat() throws Exception {
        AppHost chat = page.chat;
        waitFor("login panel", () -> chat.inputBar.isVisible());
        page.applet.stop();
        assertTrue(page.stopped());
        assertNull(chat.getParent());
        assertTrue(chat.destroyed);
        assertNull(chat.connection);
        assertNull(Theme.loaderThread);
        assertFalse(server.roomList().isEmpty());
    }
}
