package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.BannerInfo;
import chat.ui.ChatTest;
import org.junit.Test;

// Job K2 (the banner), which needs INTChat's own members; the other page calls are in chat.ui.WritingTest.
public class PageCallsTest extends ChatTest {

    // K2: run()'s banner step (INTChat:659-677, behind the site check): the page's one value names the picture, its
    // link and the tracking page, so the picture is fetched and handed on with that link; the tracking addresses
    // (the value twice, for the view; the value, the nick and the link, for a click) are no URLs and go nowhere
    @Test
    public void bannerIsFetchedWithItsLink() throws Exception {
        INTChat a = page.applet;
        String v = a.getParameter("");
        BannerInfo b = new BannerInfo();
        b.image = a.downloadImage(v, true);
        b.linkUrl = v;
        b.offsetX = a.getINTAppletParameter("");
        b.displayFrames = a.getINTAppletParameter("") * 1000 / (int) a.frameDelay;
        assertEquals("", a.getHTMLPage(v + v, null, false));
        a.chatPanel.banner = b;
        assertEquals(72, b.image.getHeight(null));
        assertEquals(0, b.offsetX + b.displayFrames);
        int requests = count("http GET");
        a.openHTMLWindow(v);
        assertEquals(requests, count("http GET"));
        assertTrue(serverLog().contains("\"/img/" + v + "\" -> 200 image/png"));
        assertFalse(serverLog().contains(v + v));
    }
}
