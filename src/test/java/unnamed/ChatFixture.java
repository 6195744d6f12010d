package unnamed;

import app.client.TextUtils;
import chat.ui.AppHost;
import chat.ui.SkinList;
import chat.ui.Theme;
import codec.Codec;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.util.Properties;
import java.util.Vector;
import viewer.AppletViewer;

/*
 * Plays the page for the applet and takes the steps of INTChat.run() that come after the site check, with the
 * program's own classes and in run()'s order; the check itself stays in force, so tests begin behind it.
 * Where it steps aside from run(), and why:
 * - the base addresses (INTChat's code, image and extra bases, Theme's URLs) are handed to their fields after
 *   init() and new Theme(...) have read the page's one parameter, since the page cannot tell their names apart;
 * - initLayout()'s first two steps are replayed with a skin list (SkinList): it is a parameter of its own that
 *   the one value (the room list) cannot carry;
 * - the steps that read parameters of their own, which the one value cannot carry apart: the automatic login
 *   (name and password), the banner (picture, link, offsets, time: a test hands a BannerInfo in as run() does) and
 *   the back image with its height;
 * - jsFunction at 30%: a call to the page's script under a blank name, which no page here has (TextUtils.isLinux
 *   skips it on Linux as well);
 * - the wait until the panel is shown and painted, with its 300 ms pause: the panel is shown here in its place;
 * - openHTMLWindow is recorded before INTChat's own runs, as the page's script that it calls has a blank name;
 * - the frame loop (resize, tick every frameDelay ms, leave on stop) runs on the fixture's thread, which stands
 *   in as the applet's main thread.
 */
public class ChatFixture implements Runnable {
    public final Vector<String> pages = new Vector<>();     // the addresses openHTMLWindow was asked to open
    public final INTChat applet = new INTChat() {
        public void openHTMLWindow(String address) {
            pages.addElement(address);
            super.openHTMLWindow(address);
        }
    };
    public final Frame frame = new Frame();
    public AppHost chat;
    final Thread loop = new Thread(this, "frames");

    public ChatFixture(String httpBase, String roomList, String skins) throws Exception {
        Properties page = new Properties();
        page.setProperty("codebase", httpBase + "code/");
        page.setProperty("documentbase", httpBase + "code/chat.html");
        page.setProperty("param.", Codec.encode(roomList));
        new AppletViewer(page, applet);
        frame.add(applet);
        frame.setSize(780, 540);
        frame.setVisible(true);
        applet.init();
        INTChat.codeBaseAddress = httpBase + "code/";
        INTChat.imageBaseAddress = httpBase + "img/";
        INTChat.extraBaseAddress = httpBase + "extra/";
        applet.started = true;
        applet.refreshPanel();
        applet.updateProgress(2, "");
        applet.mediaTracker = new MediaTracker(applet);
        INTChat.imageLoader = new Theme(applet);
        Theme.baseUrl = httpBase + "items/";
        Theme.skinUrl = httpBase + "skins/";
        Theme.localUrl = httpBase + "local/";
        INTChat.imageLoader.loadAssets();
        INTChat.textUtils = new TextUtils();
        chat = applet.chatPanel = new AppHost(applet);
        chat.buildComponents();
        chat.initLayout();
        SkinList.replay(chat, skins);
        Theme.setSpriteSheet(applet.downloadImage("", true));
        applet.refreshPanel();
        chat.setVisible(false);
        applet.add(chat);
        chat.show();
        chat.setVisible(false);
        chat.mode = Theme.getRequestCount() - 1;
        Theme.sliceSheet(Theme.getRequestImage(chat.mode));
        Theme.waitForImages();
        Theme.loadPalette(chat.mode);
        AppHost.pendingMode = chat.mode;
        chat.applyTheme();
        applet.refreshPanel();
        chat.showLoginPanels();
        applet.updateProgress(100, null);
        chat.setVisible(true);
        applet.mainThread = loop;
        loop.start();
    }

    public void run() {
        while (!applet.stopRequested) {
            long now = System.currentTimeMillis();
            if (applet.needsRefresh) {
                if (applet.resizeCount >= 4) {
                    applet.refreshPanel();
                }
                applet.resizeCount++;
            } else if (applet.shutdownThread == null) {
                chat.tick(now);
            }
            try {
                Thread.sleep(applet.frameDelay);
            } catch (InterruptedException e) {
                return;
            }
        }
        applet.clearAll();
    }

    public boolean stopped() throws InterruptedException {
        loop.join(5000);
        return !loop.isAlive();
    }

    public void close() throws InterruptedException {
        applet.stop();
        stopped();
        frame.dispose();
    }
}
