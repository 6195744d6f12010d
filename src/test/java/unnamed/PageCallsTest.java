package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.BannerInfo;
import chat.ui.ChatTest;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import org.junit.Test;

// The banner and a picture that cannot be had, which need INTChat's own members; the other page calls
// are in chat.ui.WritingTest.
public class PageCallsTest extends ChatTest {

    // run()'s banner step (behind the site check): the page's one value names the picture, its
    // link and the tracking page, so the picture is fetched and handed on with that link; offsets and time are given
    // as a page that names them would. It shows at its offsets for its frames, and a click on it opens its link; the
    // tracking addresses (the value twice, for the view; the value, the nick and the link, for a click) are no URLs
    // and go nowhere
    @Test
    public void bannerShowsForItsFramesAndOpensItsLink() throws Exception {
        INTChat a = page.applet;
        String v = a.getParameter("");
        BannerInfo b = new BannerInfo();
        b.image = a.downloadImage(v, true);
        b.linkUrl = v;
        assertEquals(0, a.getINTAppletParameter(""));     // this page names no offsets and no time
        b.offsetX = 40;
        b.offsetY = 30;
        b.displayFrames = 2000 / (int) a.frameDelay;
        assertEquals("", a.getHTMLPage(v + v, null, false));
        int requests = count("http GET");
        a.chatPanel.banner = b;
        assertEquals(72, b.image.getHeight(null));
        Rectangle at = new Rectangle(40, 30, b.image.getWidth(null), 72);
        waitFor("shown", () -> chat.getComponentAt(45, 35).getBounds().equals(at));
        Component shown = chat.getComponentAt(45, 35);
        shown.dispatchEvent(new MouseEvent(shown, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        assertEquals(List.of(v), page.pages);
        waitFor("gone", () -> shown.getParent() == null && b.displayFrames == 0);
        assertEquals(requests, count("http GET"));
        assertTrue(serverLog().contains("\"/img/" + v + "\" -> 200 image/png"));
        assertFalse(serverLog().contains(v + v));
    }

    // a picture named in a room line that the image server drops unanswered: the loader thread goes on to fetch
    // the next one
    @Test
    public void loaderGoesOnAfterAPictureThatFails() throws Exception {
        enter("amy", "");
        String base = INTChat.imageBaseAddress;
        try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            down.setSoTimeout(10000);
            INTChat.imageBaseAddress = "http://127.0.0.1:" + down.getLocalPort() + "/";
            push(129, "\1bea\0\5gone.gif\5");
            down.accept().close();
        } finally {
            INTChat.imageBaseAddress = base;
        }
        push(129, "\1bea\0\5next.gif\5");
        waitFor("the next one fetched", () -> serverLog().contains("/local/next.gif\" -> 200"));
    }
}
