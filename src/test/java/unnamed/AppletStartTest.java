package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.Properties;
import org.junit.Test;
import viewer.AppletViewer;

public class AppletStartTest {

    // init() reads the page, start() runs run(), which paints its progress and stops at the site check
    @Test
    public void startPaintsProgressAndStopsAtTheSiteCheck() throws Exception {
        Properties page = new Properties();
        page.setProperty("codebase", "http://127.0.0.1:9/code/");
        page.setProperty("documentbase", "http://127.0.0.1:9/code/chat.html");
        page.setProperty("param.", "80ff00");
        INTChat applet = new INTChat();
        new AppletViewer(page, applet);
        Frame frame = new Frame();
        frame.add(applet);
        frame.setSize(600, 400);
        frame.setVisible(true);
        try {
            applet.init();
            assertEquals(0x80ff00, INTChat.palette[0].getRGB() & 0xffffff);
            assertEquals("127.0.0.1", INTChat.getServerHost());
            applet.start();
            applet.mainThread.join(10000);
            assertNull(applet.chatPanel);
            assertEquals(100, applet.progressPercent);
            BufferedImage shot = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
            // on the EDT, as the repaints asked by the progress are: both draw through one back image
            java.awt.EventQueue.invokeAndWait(() -> applet.paint(shot.getGraphics()));
            int left = (applet.getWidth() - 410) / 2, top = (applet.getHeight() - 100) / 2;
            assertEquals(INTChat.palette[3].getRGB(), shot.getRGB(left + 390, top + 80));
        } finally {
            frame.dispose();
        }
    }
}
