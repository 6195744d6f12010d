package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostTest extends ChatTest {

    // behind the check the chat panel is built and shown, the login panel comes over it, tick() runs
    @Test
    public void chatIsBuiltWithTheLoginPanelOverIt() throws Exception {
        assertTrue(chat.isVisible() && chat.painted);
        assertEquals("Lobby", chat.loginPanel.roomName);
        assertEquals(1, chat.loginPanel.roomId);
        waitFor("tick", () -> chat.roomTree.lastRefresh > 0);
    }

    // a resize lays the panel out again
    @Test
    public void resizeLaysThePanelOut() throws Exception {
        page.frame.setSize(900, 620);
        int w = page.frame.getWidth() - page.frame.getInsets().left - page.frame.getInsets().right;
        waitFor("relayout", () -> chat.width == w && chat.listSwitcher.getX() == w - 209);
        assertEquals((w - 530) / 2, chat.loginPanel.getX());
    }

    // stop() closes the chat: panel removed and destroyed, connections closed, the image loader released
    @Test
    public void stopClosesTheChat() throws Exception {
        page.applet.stop();
        assertTrue(page.stopped());
        assertNull(chat.getParent());
        assertTrue(chat.destroyed);
        assertNull(chat.connection);
        assertNull(Theme.loaderThread);
        waitFor("socket closed", () -> serverLog().contains("#1 closed"));
    }
}
