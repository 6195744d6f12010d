package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

// Writing, the pop-ups, the page's calls and pictures; the banner, and a picture that fails, are in
// unnamed.PageCallsTest.
public class WritingTest extends ChatTest {

    // the tab's colour box opens the palette, a click puts colour 10 ('\n') before the line; losing the focus
    // closes it
    @Test
    public void colourPickerColoursTheLine() throws Exception {
        Deck d = guestRoom();
        press(d.colorBox, 5, 5);
        waitFor("palette", () -> d.colorList.isVisible() && d.colorList.isFocusOwner());
        press(d.colorList, 50, 50);
        assertFalse(d.colorList.isVisible() || d.colorBox.isChecked());
        d.inputField.insert("green");
        d.handleAction(d.inputField);
        waitFor("line", () -> text(d).endsWith("\1\ngreen"));
        press(d.colorBox, 5, 5);
        waitFor("palette", () -> d.colorList.isFocusOwner());
        d.inputField.requestFocus();
        waitFor("closed", () -> !d.colorList.isVisible() && !d.colorBox.isChecked());
    }

    // the 48 icons in 5 pages of 10; the arrows turn them; below the last row and past the last icon nothing; a
    // click inserts it; the tab closed with the list open
    @Test
    public void emoticonPickerPagesAndInserts() throws Exception {
        Deck d = guestRoom();
        press(d.iconBox, 5, 5);
        DropDownList l = d.iconList;
        assertTrue(l.isVisible());
        assertEquals(5, l.pageCount);
        press(l, 10, l.height - 5);     // below the last row, no left arrow on the first page
        assertTrue(l.isVisible() && d.inputField.getText().isEmpty());
        for (int i = 0; i < 5; i++) {
            press(l, l.width - 10, l.height - 5);
        }
        press(l, 10, l.height - 5);
        press(l, l.width - 10, l.height - 5);
        assertEquals(4, l.pageIndex);
        press(l, 60, 158);
        assertTrue(l.isVisible());
        press(l, 60, 140);
        assertFalse(l.isVisible() || d.iconBox.isChecked());
        d.handleAction(d.inputField);
        waitFor("line", () -> text(d).endsWith("\2\16" + (char) 47));
        press(d.iconBox, 5, 5);
        waitFor("list", () -> l.isFocusOwner());
        press(d.closeButton, 5, 5);
        waitFor("focus gone", () -> !l.isFocusOwner());
        EventQueue.invokeAndWait(() -> { });    // after the focus events
        assertTrue(chat.tabs.isEmpty() && !threw("focusLost"));
    }

    // a click on an item's row in the items list opens a composer for it; the limit is 160 less the recipient;
    // sent, the history loaded from the short-message service, and deleted there; the list's close box closes its
    // composers
    @Test
    public void composerSendsLoadsHistoryAndDeletes() throws Exception {
        enter("anna", "anna123");
        push(162, "\1carl\0\0");
        push(161, "\11\0\0\0\1bob\0\0");
        waitFor("items", () -> chat.itemList.items.size() == 2);
        chat.itemList.setExpanded(true);
        ComposeDialog c = compose(1);
        assertEquals(157, c.charsLeft);
        c.bodyArea.setText("x".repeat(200));
        waitFor("cut", () -> c.bodyArea.getText().length() == 157);
        c.bodyArea.setText("hello bob");
        press(c.sendButton, 5, 5);
        waitFor("sent", () -> serverLog().contains("short messages: #1 from anna stored"));
        assertTrue(c.popup.isVisible() && c.messages.size() == 1);
        ComposeDialog h = compose(1);
        press(h.submitButton, 5, 5);
        Message m = (Message) h.messages.elementAt(0);
        assertEquals(1, m.id);
        assertEquals("anna hello bob", m.sender + " " + m.text);
        press(h.messageList, 50, 5);
        press(h.deleteButton, 5, 5);
        assertTrue(serverLog().contains("short messages: anna deletes #1\n") && h.messages.isEmpty());
        press(h.submitButton, 5, 5);
        waitFor("gone", () -> serverLog().trim().endsWith("-> 200 text/plain 0 bytes"));
        press(chat.itemList, chat.itemList.width - 12, 10);
        assertTrue(chat.itemList.openDialogs.isEmpty() && c.getParent() == null && h.getParent() == null);
    }

    // a picture from the page goes into the input; named in a line it is loaded by the loader thread
    @Test
    public void pictureFromThePageLoadsInTheBackground() throws Exception {
        page.applet.insertImage("\5pic.gif\5");
        Deck d = guestRoom();
        page.applet.insertImage("\5pic.gif\5");
        d.inputField.insert("ok");
        d.handleAction(d.inputField);
        waitFor("line", () -> text(d).endsWith("\2\2\5pic.gif\5ok"));
        waitFor("loaded", () -> serverLog().contains("/local/pic.gif\" -> 200"));
        waitFor("cached", () -> Theme.imageCache.get("pic.gif") != Theme.mainImage);
    }

    // the arrow's confirm box: Cancel stays, OK goes back to the login panel and closes the connection
    @Test
    public void logoutConfirmBox() throws Exception {
        guestRoom();
        Component arrow = chat.findComponentAt(chat.width - 20, chat.height - 20);
        press(arrow, 5, 5);
        assertEquals(0, chat.popupDialog.mode);
        press(chat.popupDialog.cancelButton, 5, 5);
        assertFalse(chat.popupDialog.isVisible() || chat.loginPanel.isVisible());
        press(arrow, 5, 5);
        press(chat.popupDialog.confirmButton, 5, 5);
        waitFor("login panel", () -> chat.loginPanel.isVisible() && chat.tabs.isEmpty());
        waitFor("closed", () -> serverLog().contains("#1 closed"));
    }

    // pending items (5) open their list, a guest's settings (6) the account tab, a page prompt (12) keeps
    // its address until Cancel, the version box (9) has Cancel only and gives OK back
    @Test
    public void messageBoxesLeadWhereTheirModeSays() throws Exception {
        guestRoom();
        PopupDialog p = chat.popupDialog;
        server.push("carol", 1, 161, "\1\0\0\0xitem\0\0");
        waitFor("item", () -> chat.itemList.pendingCount == 1);
        ListEntry cafe = chat.roomTree.findById(2);
        chat.switchTo(cafe.label, cafe.id, cafe.port, false);
        waitFor("pending, in the cafe", () -> p.mode == 5 && p.isVisible()
                && chat.findTab(null, 2, 0) != null && chat.findTab(null, 2, 0).users.findEntry("carol") != null);
        press(p.confirmButton, 5, 5);
        assertTrue(chat.itemList.isVisible() && chat.itemList.pendingCount == 0);
        press(chat.findComponentAt(chat.width - 200, chat.height - 20), 5, 5);
        assertEquals(6, p.mode);
        press(p.confirmButton, 5, 5);
        assertTrue(chat.settings.isVisible() && chat.settings.currentTab == 4);
        server.push("carol", 2, 164, "\5\1a\1b\1c\0");
        waitFor("prompt", () -> p.mode == 12 && "a".equals(p.target) && "b".equals(p.lines[0]) && p.isVisible());
        press(p.cancelButton, 5, 5);
        assertEquals("", p.target);
        chat.onCode('#', 2);
        assertFalse(p.confirmButton.isVisible());
        press(p.cancelButton, 5, 5);
        assertTrue(p.confirmButton.isVisible() && !p.isVisible());
        chat.onCode('#', 2);
        press(chat.findComponentAt(chat.width - 20, chat.height - 20), 5, 5);     // the arrow's box over it
        assertTrue(p.mode == 0 && p.isVisible() && p.confirmButton.isVisible());
        assertEquals(PopupDialog.MESSAGES[0][0], p.lines[0]);
    }

    // the page's calls; those meant for the page's script stop in jsFunction (Class.forName of a blank name); a
    // picture's name that ends in a space asks for the name; a page sent without a length is read to its end
    @Test
    public void callsFromThePage() throws Exception {
        Deck d = guestRoom();
        page.applet.showInfoText("info");
        waitFor("info", () -> text(d).endsWith("info"));
        assertTrue(Math.abs(page.applet.getServerTime() - System.currentTimeMillis()) < 3000);
        assertEquals("127.0.0.1", unnamed.INTChat.getServerHost());
        assertEquals("0;;;", page.applet.getHTMLPage("", 0));
        assertTrue(page.applet.getHTMLPage("", 3).startsWith("0 1|1|"));
        assertEquals(720, page.applet.downloadImage("").getWidth(null));
        assertEquals(72, page.applet.downloadImage("pic.gif ").getHeight(null));
        assertTrue("asked for pic.gif", serverLog().contains("\"/img/pic.gif\" -> 200"));
        assertEquals("0;;;", page.applet.getHTMLPage(sentWithoutLength("0;;;"), null, false));
        chat.loginPanel.setLocation(0, 0);
        page.applet.setSizeXY(2000, 2000);
        waitFor("laid out", () -> chat.loginPanel.getX() == (chat.width - 530) / 2);
        int requests = count("http GET");
        page.applet.openHelp("a");
        page.applet.saveTalk("a", "b");
        page.applet.openInfoPhoneActivateWindow("a", "b");
        page.applet.exitChat();
        page.applet.popupError();
        assertEquals("", page.applet.getAppletInfo());
        assertEquals(requests, count("http GET"));
    }

    // the skin at start gives the palette and the pictures; icons are cut from the sprite sheet and shown
    // for the users as their records and 140 say
    @Test
    public void skinAndIcons() throws Exception {
        assertEquals(new Color(0xF2F4F8), Theme.palette[0]);
        assertEquals(Theme.palette[0], chat.getBackground());
        assertEquals(24, Theme.buttonSkin[0][0].getHeight(null));
        assertEquals(Color.getHSBColor(20 / 48f, 0.6f, 0.8f).getRGB(), pixels(Theme.icons[20], 7, 7, 1, 1)[0]);
        Deck d = guestRoom();
        server.push("carol", 1, 128, "\24\0zoe\0");
        waitFor("zoe", () -> d.users.findEntry("zoe") != null);
        assertEquals(20, d.users.findEntry("zoe").iconIndex);
        server.push("carol", 1, 140, "\36zoe\0");
        waitFor("icon", () -> d.users.findEntry("zoe").iconIndex == 30);
    }

    // carol logs in as a guest: her room tab
    Deck guestRoom() throws Exception {
        enter("carol", "");
        return chat.activeTab;
    }

    // the composer that a click on row i of the items list opens
    ComposeDialog compose(int i) throws Exception {
        press(chat.itemList, 50, 32 + 18 * i);
        return (ComposeDialog) chat.itemList.openDialogs.lastElement();
    }

    static void press(Component c, int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> {
            for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false));
            }
        });
    }

    // a web server that answers one request without a length: its head, then the page a moment later, then the close
    static String sentWithoutLength(String body) throws Exception {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = ss; Socket s = ss.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty()) {
                }
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
                out.flush();
                Thread.sleep(200);
                out.write(body.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return "http://127.0.0.1:" + ss.getLocalPort() + "/";
    }

    static int[] pixels(Image img, int x, int y, int w, int h) throws Exception {
        int[] p = new int[w * h];
        new PixelGrabber(img, x, y, w, h, p, 0, w).grabPixels();
        return p;
    }
}
