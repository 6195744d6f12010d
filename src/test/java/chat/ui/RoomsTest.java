package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

// The room tree, live counts, the side views, joining and leaving rooms, favourite rooms.
public class RoomsTest extends ChatTest {
    private final List<RawClient> guests = new ArrayList<>();     // held: no collection closes them

    // the tree from the page's parameter, with counts; a click opens a category or selects, the keys move on
    @Test
    public void roomTreeIsDrawnAndSelectedByMouseAndKeys() throws Exception {
        NodeTreePanel tree = enter("tom");
        ListEntry all = tree.roots[1];
        assertEquals("Town", label(all, 0));
        assertEquals("Films", label((ListEntry) all.children.elementAt(1), 1));
        waitFor("tom counted in the lobby", () -> tree.findById(1).count == 1 && all.count == 1);
        click(tree, 1);
        assertTrue(all.expanded);
        click(tree, 2);
        assertEquals("Town", tree.selected.label);
        waitFor("the tree takes the keys", tree::isFocusOwner);
        key(tree, KeyEvent.VK_DOWN);
        key(tree, KeyEvent.VK_DOWN);
        assertSame(tree.findById(2), tree.getSelected());
    }

    // the room list: "name[|id] {" opens a category, "}" closes it, a room is name|id|count|port; categories sum
    // their rooms; the room asked for is selected, its categories open
    @Test
    public void roomListParse() throws Exception {
        NodeTreePanel tree = new NodeTreePanel(chat);
        tree.loadInto("A {\nX|7|3|9\nB|8 {\nY|9|4|9\n}\n}\nZ|10|2|9\nNote|11\n", 9, 1);
        ListEntry a = (ListEntry) tree.roots[1].children.elementAt(0), b = (ListEntry) a.children.elementAt(1);
        assertTrue(b.id == 8 && b.isGroup && a.expanded && b.expanded);
        assertTrue(b.count == 4 && a.count == 7 && tree.roots[1].count == 9 && tree.findById(10).port == 9);
        assertSame(tree.findById(9), tree.getSelected());
        assertEquals(3, tree.roots[1].children.size());
        assertNull(tree.findById(11));
    }

    // every 180 s the counts of the server's live rooms come over HTTP; a join in an open room counts at once
    @Test
    public void liveCountsEvery180Seconds() throws Exception {
        NodeTreePanel tree = enter("tom");
        waitFor("first fetch", () -> fetches() == 1 && tree.lastRefresh > 0);
        guest("zed", 2);
        guest("amy", 1);
        waitFor("amy counted at once", () -> tree.findById(1).count == 2);
        tree.refreshIfDue(tree.lastRefresh + 180000);
        Thread.sleep(300);
        assertEquals(1, fetches());
        tree.refreshIfDue(tree.lastRefresh + 180001);
        waitFor("cafe counted", () -> tree.findById(2).count == 1 && fetches() == 2);
        waitFor("summed (loadValues' last step)", () -> ((ListEntry) tree.roots[1].children.elementAt(0)).count == 3);
    }

    // the counts page: "offset id|count|id|count...": bad pairs skipped, rooms with an open tab keep their own count
    @Test
    public void countsPageParse() throws Exception {
        NodeTreePanel tree = enter("tom");
        waitFor("lobby", () -> tree.findById(1).count == 1);
        tree.loadValues("7 2|5|x|3|3|9|1|42|4");
        assertTrue(tree.findById(2).count == 5 && tree.findById(2).lastValue == 7 && tree.findById(3).count == 9);
        assertTrue(tree.findById(4).count == 0 && tree.findById(1).count == 1 && tree.roots[1].count == 15);
    }

    // the four buttons show the tree, the users, the room, both; the divider drags (80 to height-110)
    @Test
    public void sideViewsAndDivider() throws Exception {
        enter("tom");
        press(chat.serverButton);
        assertTrue(chat.roomTree.isVisible() && !chat.memberPanel.isVisible());
        assertEquals(chat.height - 94, chat.roomTree.getHeight());
        press(chat.userButton);
        assertTrue(!chat.roomTree.isVisible() && chat.memberPanel.isVisible() && !chat.memberPanel.expanded);
        press(chat.channelButton);
        assertTrue(!chat.roomTree.isVisible() && chat.memberPanel.expanded && chat.channelButton.isSelected());
        press(chat.bothButton);
        assertTrue(chat.roomTree.isVisible() && chat.memberPanel.isVisible() && !chat.memberPanel.expanded);
        drag(chat.splitY - 2, 300);
        assertTrue(chat.splitY == 300 && chat.memberPanel.getY() == 300 && chat.roomTree.getHeight() == 300 - 33);
        drag(300, 60);
        drag(300, chat.height - 100);
        assertEquals(300, chat.splitY);
    }

    // the menu's item reuses the tab ('P', join on the same connection, 130 to those left behind; the side tab
    // shows the new room); a second room tab opens its own connection, which logs in by itself
    @Test
    public void joinAndLeaveRooms() throws Exception {
        guest("zed", 1);
        NodeTreePanel tree = enter("tom");
        tree.selectEntry(tree.findById(2));
        tree.actionPerformed(new ActionEvent(tree.menu, ActionEvent.ACTION_PERFORMED, tree.addItem.getActionCommand()));
        waitFor("tom in the cafe", () -> serverLog().contains("#1 tom (guest) joins Cafe") && chat.activeTab.topic != null);
        assertTrue(serverLog().contains("#1 <- 'P'"));
        assertTrue(serverLog().contains("#2 -> 130 (4) \"tom\\x00\""));
        assertTrue(chat.tabs.size() == 1 && chat.activeTab.title.equals("Cafe") && tree.findById(1).count == 1);
        waitFor("the list's label", () -> chat.memberPanel.headerEntry.label.contains("Cafe"));
        Thread.sleep(300);
        TabPanel bar = chat.listSwitcher;
        BufferedImage shown = new BufferedImage(bar.width, bar.height, BufferedImage.TYPE_INT_RGB);
        BufferedImage now = new BufferedImage(bar.width, bar.height, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {   // on the EDT, as its own paints: both draw through one back image
            shown.getGraphics().drawImage(bar.bufferImage(), 0, 0, null);
            bar.paint(now.getGraphics());   // the side tab as painted with the list's label now
        });
        assertTrue(Arrays.equals(WritingTest.pixels(now, 0, 0, bar.width, bar.height),
                WritingTest.pixels(shown, 0, 0, bar.width, bar.height)));
        tree.selected = tree.findById(3);
        tree.commitChange(false);
        waitFor("second tab", () -> chat.findTab("Music", 3, 0) != null);
        assertTrue(serverLog().contains("#3 connected from 127.0.0.1 on port " + server.portOf(3)));
        assertTrue(serverLog().contains("#3 tom (guest) joins Music"));
        assertTrue(chat.countTabs(0) == 2 && chat.findTab("Cafe", 2, 0).session.refCount == 1);
    }

    // the tab reused for a room on another server: the old connection goes, the new one is kept while
    // it logs in (it was closed when it came up before the switch ended) and takes the tab
    @Test
    public void tabReusedForARoomOnAnotherServer() throws Exception {
        NodeTreePanel tree = enter("tom");
        tree.selected = tree.findById(3);
        tree.commitChange(true);
        waitFor("music in the same tab", () -> chat.findTab("Music", 3, 0) != null && chat.activeTab.session != null);
        waitFor("#1 closed", () -> serverLog().contains("#1 closed"));      // logged by #1's own thread
        assertTrue(serverLog().contains("#2 tom (guest) joins Music"));
        assertTrue(chat.tabs.size() == 1 && chat.activeTab.session.refCount == 1);
    }

    // an idle connection to the room's server is reused; at most 10 rooms, the 11th is refused
    @Test
    public void idleConnectionReusedAndTenRoomsAtMost() throws Exception {
        NodeTreePanel tree = enter("tom");
        tree.selected = tree.findById(3);
        tree.commitChange(false);
        waitFor("music", () -> chat.findTab("Music", 3, 0) != null && chat.findTab("Music", 3, 0).users.size() > 0);
        chat.closeTab(chat.findTab("Music", 3, 0));
        waitFor("left music", () -> serverLog().contains("#2 <- 'P'"));
        tree.selected = tree.findById(4);
        tree.commitChange(false);
        waitFor("films on the idle connection", () -> serverLog().contains("#2 tom (guest) joins Films"));
        assertFalse(serverLog().contains("#3 connected"));
        for (int i = chat.countTabs(0); i < 10; i++) {
            chat.openTabFor("R" + i, 0, 100 + i);
        }
        tree.selected = tree.findById(2);
        tree.showContextMenu(10, 10);
        assertFalse(tree.addItem.isEnabled());
        tree.commitChange(false);
        Thread.sleep(500);
        assertEquals(10, chat.countTabs(0));
        assertFalse(serverLog().contains("#3 connected"));
    }

    // a favourite follows its room's count, is kept in the settings (0x08/1), comes back in the next 149; unlinked, goes
    @Test
    public void favouritesKeptInTheSettings() throws Exception {
        login("anna", "anna123");
        waitFor("room tab", () -> chat.activeTab != null && chat.activeTab.topic != null);
        NodeTreePanel tree = chat.roomTree;
        tree.loadInto("Big|200|6|" + server.portOf(1) + "\n", -1, 1);
        assertTrue(tree.duplicate(tree.findById(200)));
        tree.selected = tree.findById(1);
        if (tree.duplicate(tree.selected)) {                // handleCommand's third branch
            chat.settings.save();
        }
        ListEntry lobby = tree.findById(1).copy;
        waitFor("the favourite counts", () -> lobby.count == 1 && tree.roots[0].count == 7);
        waitFor("settings sent", () -> serverLog().contains("#1 <- 0x08"));
        chat.resetState();
        assertEquals(0, tree.roots[0].children.size());
        waitForLoginPanel();
        login("anna", "anna123");
        waitFor("favourites back", () -> tree.roots[0].children.size() == 2);
        assertEquals(200, ((ListEntry) tree.roots[0].children.elementAt(0)).id);
        tree.removeNode(tree.findById(200).copy);
        assertNull(tree.findById(200).copy);
        assertEquals(1, tree.roots[0].children.size());
    }

    // a room is a favourite once, and there are at most 15
    @Test
    public void fifteenFavouritesAtMost() throws Exception {
        NodeTreePanel tree = enter("tom");
        String rooms = "";
        for (int i = 0; i < 16; i++) {
            rooms += "R" + i + "|" + (100 + i) + "|0|1\n";
        }
        tree.loadInto(rooms, -1, 1);
        for (int i = 0; i < 15; i++) {
            assertTrue(tree.duplicate(tree.findById(100 + i)));
        }
        assertFalse(tree.duplicate(tree.findById(100)));
        assertFalse(tree.duplicate(tree.findById(115)));
        assertEquals(15, tree.roots[0].children.size());
        assertNull(tree.findById(115).copy);
    }

    private NodeTreePanel enter(String nick) throws Exception {
        enter(nick, "");        // to the room's 132: 131 and 132 move the side views no more
        waitFor("room tab, counts", () -> chat.activeTab != null && chat.activeTab.topic != null && fetches() > 0);
        return chat.roomTree;
    }

    private static String label(ListEntry group, int i) {
        return ((ListEntry) group.children.elementAt(i)).label;
    }

    private int fetches() {
        return count("GET (7) \"/extra/\"");
    }

    // a second user in a room: a bare client (RawClient) logged in as a guest
    private void guest(String nick, int roomId) throws Exception {
        String room = chat.roomTree.findById(roomId).label;
        guests.add(join(roomId, nick, ""));
        waitFor(nick + " joins", () -> serverLog().contains(nick + " (guest) joins " + room));
    }

    private static void mouse(Component c, int id, int x, int y) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private static void click(Component tree, int row) {
        mouse(tree, MouseEvent.MOUSE_PRESSED, 30, 2 + 18 * row + 9);
        mouse(tree, MouseEvent.MOUSE_CLICKED, 30, 2 + 18 * row + 9);
    }

    private static void key(Component c, int code) {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    private void drag(int from, int to) {
        mouse(chat, MouseEvent.MOUSE_PRESSED, chat.width - 100, from);
        mouse(chat, MouseEvent.MOUSE_DRAGGED, chat.width - 100, to);
        mouse(chat, MouseEvent.MOUSE_RELEASED, chat.width - 100, to);
    }
}
