/*
 * Runs a browser applet that loads a chat panel on a background thread, shows a centred progress
 * box while it loads, and then drives the panel from a timed frame loop. init reads the code base
 * and applet parameters into static address prefixes and the colour palette. start launches run on
 * mainThread, which checks the page host, builds the Theme, TextUtils and AppHost objects,
 * downloads images, waits for the panel to become visible, loads theme images and then ticks the
 * panel once per frame until stopRequested is set. stop launches a second thread on the same run
 * method, which sets stopRequested after a 1.5 second grace period unless start cancels it first.
 * The page fetches, image downloads and JavaScript calls share static address fields and the
 * static flowCounter guard.
 */
package unnamed;

import app.client.BaseDialog;
import app.client.BasePanel;
import app.client.BannerInfo;
import app.client.ImageTracker;
import app.client.TextUtils;
import app.session.ByteTextDecoder;
import chat.ui.AppHost;
import chat.ui.Theme;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import netscape.javascript.JSObject;

/**
 * Both mainThread and shutdownThread execute this object's run method; the started flag decides
 * which branch each one takes.
 */
public class INTChat extends Applet implements ComponentListener, Runnable
{
    /**
     * When set, jsFunction makes no browser calls and init takes serverHost from a fixed string
     * instead of the code base host.
     */
    static boolean localMode = false;
    /**
     * Created by run and removed by clearAll; methods that forward to it, such as login and
     * insertImage, need run to have built it first.
     */
    AppHost chatPanel = null;
    Thread mainThread = null;
    Thread shutdownThread = null;
    /**
     * Set true on the first entry to run, so a later thread running run, such as the shutdown
     * thread, takes the delayed-stop branch instead. start resets it before each new main thread.
     */
    boolean started = false;
    /**
     * Set by resize events and setSizeXY, and cleared by refreshPanel; the frame loop refreshes
     * only after resizeCount reaches 4.
     */
    boolean needsRefresh = false;
    /**
     * Counts frames since the last resize; for example, a reset to 0 lets frames at counts 0 to 3
     * pass, and the fifth frame (about 200 ms at 50 ms per frame) refreshes the layout.
     */
    int resizeCount = 0;
    int idleCounter = 0;
    /**
     * Target length of one frame in milliseconds; also the divisor that turns the banner's seconds
     * into frames.
     */
    long frameDelay = 50L;
    /**
     * Holds the start time of the current frame, set before each pass and passed to tick, then
     * overwritten with the time left to sleep.
     */
    long lastFrameTime;
    /**
     * Frames left until the next forced System.gc; reset to 800, which is about 40 seconds at 50
     * ms frames.
     */
    int gcCountdown = 0;
    /**
     * Server Date header from the last getHTMLPage fetch. URLConnection.getDate gives 0 when the
     * header is absent.
     */
    public long serverDate = 0L;
    /**
     * Local clock at that fetch; 0 means no page has been fetched yet, which getServerTime treats
     * as unknown.
     */
    public long fetchTime = 0L;
    /**
     * Top line of the progress box; replaced with a status message when loading is refused or
     * fails.
     */
    String statusText = decodeString("");
    /**
     * Second line of the progress box; null hides it.
     */
    String progressText;
    /**
     * Created in run before the first image download; downloadImage needs it to wait for decoding.
     */
    MediaTracker mediaTracker;
    /**
     * Ids given to MediaTracker; reset after passing 1000, so ids run from 0 to 1000 and then
     * start again.
     */
    int imageIdCounter = 0;
    /**
     * Page description passed in through browser(); stop uses it to choose between a direct stop
     * and a delayed one.
     */
    String browserPage = "";
    /**
     * Size after the first refreshPanel in init, so never below the minimum size.
     */
    int initialWidth;
    int initialHeight;
    /**
     * Current applet size clamped to MIN_WIDTH by MIN_HEIGHT; the chat panel is given this size.
     */
    int appWidth;
    int appHeight;
    static final int MIN_WIDTH = 343;
    static final int MIN_HEIGHT = 129;
    /**
     * Selectors for getHTMLAddres. ADDR_BASE_HOST has no branch there, so it returns the path
     * unchanged.
     */
    public static final int ADDR_BASE_CODE = 0;
    public static final int ADDR_BASE_DOCUMENT = 1;
    public static final int ADDR_BASE_HOST = 2;
    public static final int ADDR_BASE_EXTRA = 3;
    /**
     * Static prefixes joined with relative paths; init replaces them from applet parameters when
     * those are present.
     */
    static String codeBaseAddress = decodeString("");
    static String documentBaseAddress;
    static String serverHost;
    static String imageBaseAddress = decodeString("");
    static String extraBaseAddress = decodeString("");
    static URL codeBase;
    /**
     * Percentage from 0 to 100 drawn as the length of the progress bar.
     */
    int progressPercent = 0;
    boolean tracing = false;
    /**
     * Written by start, stop, clearAll and the shutdown thread, and read by the main loop on
     * another thread; volatile makes each write visible there.
     */
    volatile boolean stopRequested = false;
    /**
     * Index 0 is the applet background, 1 the progress box fill, 2 its inner border, 3 the bar and
     * 4 the text; init may replace each entry from hex parameters.
     */
    public static Color[] palette = { new Color(97, 199, 239), new Color(0, 130, 194), new Color(97, 199, 233), new Color(243, 174, 32), new Color(255, 255, 255) };
    static final Font progressFont = new Font(decodeString(""), Font.BOLD, 12);
    FontMetrics fontMetrics;
    /**
     * 410 by 100 pixel buffer for the progress box, created on the first paint and drawn centred
     * in one step.
     */
    Image offscreenImage;
    Graphics offscreenGraphics;
    /**
     * Static, so one Theme serves every instance in the VM; run creates it once, and clearAll
     * releases its resources but keeps the reference for reuse.
     */
    static Theme imageLoader = null;
    static TextUtils textUtils;
    /**
     * -1 until getImageBytes reads and scales a timestamp header.
     */
    public long headerTimestamp = -1L;
    // guard value read by several methods to choose their control path
    public static int flowCounter;

    /**
     * Flips the shared BasePanel.flag on each construction when flowCounter is non-zero;
     * refreshPanel advances flowCounter while that flag is true.
     */
    public INTChat() {
        super();
        if (flowCounter != 0) {
            BasePanel.flag = !BasePanel.flag;
        }
    }

    /**
     * A page description of length 0 or 1, or one containing the marker string, asks the frame
     * loop to stop at its next check; with flowCounter zero that is all. Otherwise a shutdown
     * thread is started; because started is already true it waits 1.5 seconds and then sets
     * stopRequested, unless start clears shutdownThread first.
     */
    public void stop() {
        if (this.browserPage.length() <= 1 || this.browserPage.indexOf(decodeString("")) > -1) {
            this.stopRequested = true;
            if (flowCounter == 0) {
                return;
            }
        }
        // Only one pending shutdown at a time, and none before the panel exists.
        if (this.shutdownThread == null && this.chatPanel != null) {
            this.shutdownThread = new Thread(this, decodeString(""));
            this.shutdownThread.start();
        }
    }

    /**
     * Required by ComponentListener; showing needs no action.
     */
    public void componentShown(final ComponentEvent event) {
    }

    /**
     * Resolves the path against the base chosen by addressType and fetches it with caches on and
     * Latin-1 decoding.
     */
    public String getHTMLPage(final String path, final int addressType) {
        return this.getHTMLPage(getHTMLAddres(path, addressType), null, true, false);
    }

    /**
     * Same as the two-argument form, but lets the caller pick ByteTextDecoder for the body.
     */
    public String getHTMLPage(final String path, final int addressType, final boolean useByteDecoder) {
        return this.getHTMLPage(getHTMLAddres(path, addressType), null, true, useByteDecoder);
    }

    /**
     * Fetches an absolute address; an inactive imageTracker cancels the read part way.
     */
    public String getHTMLPage(final String address, final ImageTracker imageTracker, final boolean useCaches) {
        return this.getHTMLPage(address, imageTracker, useCaches, false);
    }

    /**
     * Reads the whole body into a buffer of exactly the content length and decodes it. Any
     * failure, early end of stream or cancelled tracker gives the empty string, so callers cannot
     * tell an empty page from an error. For example, a 7000-byte body is read as 3000, 3000 and
     * 1000 bytes with a 1 ms pause after each read.
     */
    public String getHTMLPage(final String address, final ImageTracker imageTracker, final boolean useCaches, final boolean useByteDecoder) {
        // flowCounter is copied once so the whole fetch follows one path even if another thread
        // changes it.
        final int flow = flowCounter;
        URL url;
        try {
            url = new URL(address);
        }
        catch (MalformedURLException ex) {
            // Malformed addresses are logged and produce an empty result.
            System.out.println(new StringBuffer().append(decodeString("")).append(address).toString());
            return "";
        }
        InputStream inputStream = null;
        try {
            final URLConnection openConnection = url.openConnection();
            openConnection.setUseCaches(useCaches);
            inputStream = openConnection.getInputStream();
            // Recording the server Date and the local time together lets getServerTime extrapolate
            // the server clock.
            this.serverDate = openConnection.getDate();
            this.fetchTime = System.currentTimeMillis();
            int contentLength = openConnection.getContentLength();
            // An unknown length (-1) is handled by reading everything into memory first; the byte
            // stream's available() then gives the exact length.
            if (contentLength < 0) {
                final byte[] body = inputStream.readAllBytes();
                inputStream.close();
                inputStream = new ByteArrayInputStream(body);
                contentLength = inputStream.available();
            }
            int total = 0;
            if (contentLength >= 0) {
                // The buffer has exactly contentLength bytes, so reads must never go past it.
                final byte[] buffer = new byte[contentLength];
                int checkDone;
                // With flowCounter zero the loop starts by checking for completion; a zero-length
                // body then decodes at once without any read.
                if (flow != 0) {
                    checkDone = 0;
                }
                else {
                    checkDone = 1;
                }
                while (true) {
                    int chunk;
                    if (checkDone != 0) {
                        // Not finished yet: switch to the read branch on the next pass.
                        if (total < contentLength) {
                            checkDone = 0;
                            continue;
                        }
                        inputStream.close();
                        // In the completed branch chunk holds the decoder choice: 1 for
                        // ByteTextDecoder and 0 for Latin-1.
                        chunk = useByteDecoder ? 1 : 0;
                        if (flow == 0) {
                            String text;
                            if (chunk != 0) {
                                // Decodes only the first total bytes, which here equals the full
                                // length.
                                text = ByteTextDecoder.decode(buffer, total);
                                if (flow == 0) {
                                    return text;
                                }
                            }
                            text = TextUtils.decodeLatin1(buffer, 0, total);
                            return text;
                        }
                    }
                    else {
                        // In the read branch chunk holds the maximum chunk size.
                        chunk = 3000;
                    }
                    // reads at most 3000 bytes per pass
                    final int read = inputStream.read(buffer, total, (chunk < contentLength - total) ? 3000 : (contentLength - total));
                    // The short sleep yields the CPU between reads of a large body.
                    Thread.sleep(1L);
                    // End of stream before the declared length, or a tracker that is no longer
                    // active, abandons the fetch.
                    if (read == -1 || (imageTracker != null && !imageTracker.active)) {
                        inputStream.close();
                        return "";
                    }
                    total += read;
                    checkDone = 1;
                }
            }
            System.out.println(new StringBuffer().append(decodeString("")).append(address).toString());
            inputStream.close();
            return "";
        }
        catch (Exception ex) {
            // Failures for addresses that contain the marker string are not logged.
            if (address.indexOf(decodeString("")) < 0) {
                System.out.println(new StringBuffer().append(decodeString("")).append(address).toString());
            }
            // The stream is closed quietly so a close error does not hide the empty result.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception closeEx) {}
            return "";
        }
    }

    /**
     * A hidden panel, which is still loading behind the progress box, is resized at once. A
     * visible panel restarts the resize count, so a burst of resize events triggers only one
     * refresh in the frame loop. needsRefresh is set in both cases, so an immediate refresh is
     * also followed by a counted one.
     */
    public void componentResized(final ComponentEvent componentEvent) {
        if (this.chatPanel != null && !this.chatPanel.isVisible()) {
            this.refreshPanel();
            if (flowCounter != 0) {
                this.resizeCount = 0;
            }
        }
        else {
            this.resizeCount = 0;
        }
        this.needsRefresh = true;
    }

    public void componentHidden(final ComponentEvent componentEvent) {
    }

    /**
     * Forwards the credentials to the chat panel; valid only after run has created it.
     */
    public void login(final String login, final String password) {
        this.chatPanel.setNick(login, password);
    }

    /**
     * Before any page fetch it returns the sentinel 123. Otherwise it adds the local time elapsed
     * since the fetch to the server date; for example, serverDate 1,000,000, fetchTime 500,000 and
     * now 503,000 give 1,003,000.
     */
    public long getServerTime() {
        if (this.fetchTime == 0L) {
            return 123L;
        }
        return this.serverDate + System.currentTimeMillis() - this.fetchTime;
    }

    /**
     * Prints the text in the chat panel with false as its second argument.
     */
    public void showInfoText(final String text) {
        this.chatPanel.print(text, false);
    }

    /**
     * An address that starts with neither of the two prefixes gets one of two base strings in
     * front, chosen by markerIndex. The result is handed to a page JavaScript function. Clicking
     * the banner's own link also fetches a notification URL built from a parameter, the nick and
     * the address, with caches off.
     */
    public void openHTMLWindow(final String address) {
        final int prefixIndex = address.indexOf(decodeString(""));
        final int altPrefixIndex = address.indexOf(decodeString(""));
        final int markerIndex = address.indexOf("");
        try {
            String target;
            if (prefixIndex != 0 && altPrefixIndex != 0) {
                if (markerIndex > 0) {
                    target = new StringBuffer().append(decodeString("")).append(address).toString();
                }
                else {
                    target = new StringBuffer().append(decodeString("")).append(address).toString();
                }
            }
            else {
                target = address;
            }
            final String[] args = { target };
            this.jsFunction(decodeString(""), args);
            // Reports only clicks on the banner link, and only when the reporting parameter is
            // set.
            if (this.chatPanel.banner != null && this.getParameter(decodeString("")) != null && address.equals(this.chatPanel.banner.linkUrl)) {
                this.getHTMLPage(new StringBuffer().append(this.getParameter(decodeString("")))
                        .append(decodeString("")).append(this.chatPanel.nick).append(decodeString("")).append(address).toString(), null,
                        false);
            }
        }
        catch (Exception ex) {
            // Failures are printed and the window request is dropped.
            ex.printStackTrace();
        }
    }

    /**
     * The default update clears the background before painting; calling paint directly lets the
     * offscreen progress box replace the area in one draw.
     */
    public void update(final Graphics graphics) {
        this.paint(graphics);
    }

    /**
     * In localMode it closes through BaseDialog and, with flowCounter zero, stops there; otherwise
     * it calls a page JavaScript function with no arguments.
     */
    public void exitChat() {
        if (localMode) {
            ((BaseDialog) (Object) this).close(null);
            if (flowCounter == 0) {
                return;
            }
        }
        this.jsFunction(decodeString(""), null);
    }

    public void popupError() {
        System.out.println(decodeString(""));
    }

    /**
     * Clears any stop request. A pending shutdown is cancelled by clearing shutdownThread, so that
     * thread will not set stopRequested after its wait, and the running main thread is kept.
     * Otherwise a main thread is created if none exists.
     */
    public void start() {
        this.stopRequested = false;
        if (this.shutdownThread != null && this.chatPanel != null) {
            this.shutdownThread = null;
            if (flowCounter == 0) {
                return;
            }
        }
        if (this.mainThread == null) {
            // Resetting started sends the new thread into the loading branch of run.
            this.started = false;
            this.mainThread = new Thread(this, decodeString(""));
            this.mainThread.start();
        }
    }

    /**
     * Tears down after the frame loop ends or loading fails. Clearing the thread fields lets a
     * later start create a fresh main thread. The panel is removed before it is destroyed, and
     * Theme resources are released while the imageLoader reference stays set.
     */
    void clearAll() {
        this.stopRequested = true;
        this.started = false;
        this.mainThread = null;
        this.shutdownThread = null;
        if (this.chatPanel != null) {
            try {
                // Panel failures are printed and do not stop the remaining teardown.
                this.remove(this.chatPanel);
                this.chatPanel.destroy();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            this.chatPanel = null;
        }
        if (INTChat.imageLoader != null) {
            try {
                Theme.release();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getAppletInfo() {
        return decodeString("");
    }

    /**
     * Joins the base for the address type with the path; for example, type 1 with page.htm gives
     * documentBaseAddress followed by page.htm. Bases are set in init; StringBuffer.append writes
     * a null base as the text null.
     */
    public static String getHTMLAddres(final String path, final int addressType) {
        if (addressType == ADDR_BASE_CODE) {
            return new StringBuffer().append(INTChat.codeBaseAddress).append(path).toString();
        }
        if (addressType == ADDR_BASE_DOCUMENT) {
            return new StringBuffer().append(INTChat.documentBaseAddress).append(path).toString();
        }
        if (addressType == ADDR_BASE_EXTRA) {
            return new StringBuffer().append(INTChat.extraBaseAddress).append(path).toString();
        }
        // ADDR_BASE_HOST and any unknown type return the path unchanged.
        return path;
    }

    /**
     * Passes the two strings to a page JavaScript function.
     */
    public void saveTalk(final String first, final String second) {
        final String[] args = { first, second };
        this.jsFunction(decodeString(""), args);
    }

    /**
     * Single attempt with caches on, resolved against imageBaseAddress.
     */
    public Image downloadImage(final String path) {
        return this.downloadImage(path, false, false);
    }

    /**
     * Returns 0 when the parameter is absent or is not a decimal integer, so callers cannot tell 0
     * from missing.
     */
    int getINTAppletParameter(final String name) {
        if (this.getParameter(name) != null) {
            try {
                return Integer.parseInt(this.getParameter(name));
            }
            catch (Exception ex) {}
        }
        return 0;
    }

    public Image downloadImage(final String path, final boolean retryWithoutCache) {
        return this.downloadImage(path, retryWithoutCache, false);
    }

    /**
     * Resolves the path, fetches its bytes, then decodes and waits for the image through
     * mediaTracker. Returns null on a null path, a path containing a NUL character, a failed
     * fetch, a decode error or a null image.
     */
    public Image downloadImage(String path, final boolean retryWithoutCache, final boolean fromCodeBase) {
        if (path == null) {
            return null;
        }
        // indexOf(0) looks for the character with code 0, not the digit.
        if (path.indexOf(0) >= 0) {
            return null;
        }
        resolve: {
            // Code base images get the codeBase URL as their prefix; otherwise imageBaseAddress is
            // used. With flowCounter non-zero both prefixes are added in turn.
            if (fromCodeBase) {
                path = new StringBuffer().append(INTChat.codeBase).append(path).toString();
                if (flowCounter == 0) {
                    break resolve;
                }
            }
            path = new StringBuffer().append(INTChat.imageBaseAddress).append(path).toString();
        }
        // Spaces are escaped before the string is parsed as a URL.
        final String address = TextUtils.escapeSpaces(path);
        // Only code base downloads read the timestamp header, because fromCodeBase is passed as
        // readTimestamp.
        byte[] imageBytes = this.getImageBytes(address, true, fromCodeBase);
        if (imageBytes == null) {
            // A second try with caches off, only when the caller asks for it.
            if (retryWithoutCache) {
                imageBytes = this.getImageBytes(address, false, fromCodeBase);
            }
            if (imageBytes == null) {
                System.out.println(new StringBuffer().append(decodeString("")).append(address)
                        .append(decodeString("")).toString());
                return null;
            }
        }
        // Toolkit decodes asynchronously; the MediaTracker wait below blocks until decoding
        // finishes or fails.
        final Image image = Toolkit.getDefaultToolkit().createImage(imageBytes);
        if (this.imageIdCounter > 1000) {
            this.imageIdCounter = 0;
        }
        if (image != null) {
            final int imageId = this.imageIdCounter++;
            this.mediaTracker.addImage(image, imageId);
            try {
                // Waits up to 20 seconds; an interrupt is ignored and the error check still runs.
                this.mediaTracker.waitForID(imageId, 20000L);
            }
            catch (Exception ex) {}
            // Each image is removed from the tracker after the wait, so its id can be reused once
            // the counter wraps.
            if (this.mediaTracker.isErrorID(imageId)) {
                this.mediaTracker.removeImage(image, imageId);
                return null;
            }
            this.mediaTracker.removeImage(image, imageId);
            return image;
        }
        System.out.println(new StringBuffer().append(address).append(decodeString("")).toString());
        return null;
    }

    /**
     * Saved for stop, which inspects it to choose how to stop.
     */
    public void browser(final String browserPage) {
        this.browserPage = browserPage;
    }

    /**
     * Sizes the panel from the applet size, raised to the minimum; for example, 300 by 200 becomes
     * 343 by 200. It clears needsRefresh and advances flowCounter while BasePanel.flag is true.
     */
    void refreshPanel() {
        int flow = flowCounter;
        this.appWidth = this.getSize().width;
        this.appHeight = this.getSize().height;
        this.appWidth = ((this.appWidth < MIN_WIDTH) ? MIN_WIDTH : this.appWidth);
        this.appHeight = ((this.appHeight < MIN_HEIGHT) ? MIN_HEIGHT : this.appHeight);
        if (this.chatPanel != null) {
            this.chatPanel.setBounds(0, 0, this.appWidth, this.appHeight);
        }
        this.needsRefresh = false;
        if (BasePanel.flag) {
            flow++;
            flowCounter = flow;
        }
    }

    /**
     * Passes the topic to a page JavaScript function.
     */
    public void openHelp(final String topic) {
        final String[] args = { topic };
        this.jsFunction(decodeString(""), args);
    }

    /**
     * Repaints only a 390 by 60 strip of the centred box, which covers the second text line and
     * the bar. For a 800 by 600 applet the box is drawn at 195,250 and the strip at 205,280, which
     * lines up with the bar's x offset of 10.
     */
    public void updateProgress(final int progressPercent) {
        this.progressPercent = progressPercent;
        this.repaint((this.appWidth - 390) / 2, (this.appHeight - 100) / 2 + 30, 390, 60);
    }

    /**
     * Sets or clears the second text line and then repaints the bar area.
     */
    void updateProgress(final int percent, final String progressText) {
        this.progressText = progressText;
        this.updateProgress(percent);
    }

    /**
     * Flags a counted refresh; refreshPanel later sizes the panel from the applet's actual size.
     */
    public void setSizeXY(final int width, final int height) {
        if (width > this.initialWidth) {
            final int widthLimit = this.initialWidth;
        }
        if (height > this.initialHeight) {
            final int heightLimit = this.initialHeight;
        }
        this.resizeCount = 0;
        this.needsRefresh = true;
    }

    /**
     * Draws nothing once the panel is visible, painted and AppHost has finished loading. Otherwise
     * it redraws the progress box offscreen and copies it to the centre of the applet.
     */
    public void paint(final Graphics graphics) {
        this.appWidth = this.getSize().width;
        this.appHeight = this.getSize().height;
        if (this.chatPanel != null && this.chatPanel.isVisible() && AppHost.loaded && this.chatPanel.painted) {
            return;
        }
        if (this.offscreenImage == null || this.offscreenGraphics == null) {
            // Component.createImage returns null while the applet is not displayable, so this
            // relies on paint being called only once the applet is on screen.
            this.offscreenImage = this.createImage(410, 100);
            this.offscreenGraphics = this.offscreenImage.getGraphics();
        }
        this.offscreenGraphics.setColor(INTChat.palette[1]);
        this.offscreenGraphics.fill3DRect(0, 0, 410, 100, true);
        this.offscreenGraphics.setColor(INTChat.palette[2]);
        this.offscreenGraphics.drawRect(5, 5, 400, 90);
        this.offscreenGraphics.setColor(INTChat.palette[4]);
        this.offscreenGraphics.setFont(INTChat.progressFont);
        this.fontMetrics = this.offscreenGraphics.getFontMetrics();
        if (this.statusText != null) {
            // Centres text in the 410-pixel box; for example, a 110-pixel string starts at x 150.
            this.offscreenGraphics.drawString(this.statusText, (410 - this.fontMetrics.stringWidth(this.statusText)) / 2, 22);
        }
        if (this.progressText != null) {
            this.offscreenGraphics.drawString(this.progressText, (410 - this.fontMetrics.stringWidth(this.progressText)) / 2, 50);
        }
        this.offscreenGraphics.setColor(INTChat.palette[3]);
        this.offscreenGraphics.drawRect(10, 70, 390, 19);
        // Multiplying before dividing keeps integer precision; 45 percent gives 390*45/100 = 175
        // pixels, while 45/100 first would give 0.
        this.offscreenGraphics.fill3DRect(10, 70, 390 * this.progressPercent / 100, 20, true);
        graphics.drawImage(this.offscreenImage, (this.appWidth - 410) / 2, (this.appHeight - 100) / 2, null);
    }

    /**
     * Returns early while a shutdown is pending, so a re-init during the grace period keeps the
     * running state. Otherwise it sets the static addresses from the code base and parameters and
     * sizes the layout before any thread starts.
     */
    public void init() {
        System.out.println(decodeString(""));
        if (this.shutdownThread != null) {
            return;
        }
        INTChat.codeBase = this.getCodeBase();
        // The document base prefix is taken from the code base URL.
        INTChat.documentBaseAddress = INTChat.codeBase.toString();
        INTChat.serverHost = (INTChat.localMode ? decodeString("") : INTChat.codeBase.getHost());
        if (this.getParameter(decodeString("")) != null) {
            INTChat.codeBaseAddress = this.getParameter(decodeString(""));
        }
        if (this.getParameter(decodeString("")) != null) {
            this.statusText = decodeString("");
        }
        if (this.getParameter(decodeString("")) != null) {
            INTChat.imageBaseAddress = this.getParameter(decodeString(""));
        }
        if (this.getParameter(decodeString("")) != null) {
            INTChat.extraBaseAddress = this.getParameter(decodeString(""));
        }
        // With no layout manager, the panel is placed only by setBounds in refreshPanel.
        this.setLayout(null);
        this.refreshPanel();
        // Taken after refreshPanel, so the initial size already meets the minimum.
        this.initialWidth = this.appWidth;
        this.initialHeight = this.appHeight;
        // Each colour is parsed as hex, for example FF8000 as Color(255,128,0). A missing or
        // invalid parameter throws and skips the remaining entries, while those already set keep
        // their new values.
        try {
            INTChat.palette[0] = new Color(Integer.parseInt(this.getParameter(decodeString("")), 16));
            INTChat.palette[1] = new Color(Integer.parseInt(this.getParameter(decodeString("")), 16));
            INTChat.palette[2] = new Color(Integer.parseInt(this.getParameter(decodeString("")), 16));
            INTChat.palette[3] = new Color(Integer.parseInt(this.getParameter(decodeString("")), 16));
            INTChat.palette[4] = new Color(Integer.parseInt(this.getParameter(decodeString("")), 16));
        }
        catch (Exception ex) {}
        this.setBackground(INTChat.palette[0]);
        // The applet listens to its own resize events to drive the counted refresh.
        this.addComponentListener(this);
    }

    /**
     * Frees the offscreen buffer's pixel data and asks the VM to finalize and collect garbage.
     */
    public void destroy() {
        if (this.offscreenImage != null) {
            this.offscreenImage.flush();
        }
        System.runFinalization();
        System.gc();
    }

    /**
     * Downloads the whole body as bytes and returns null on any failure or early end of stream.
     * With readTimestamp set, it first parses a header into headerTimestamp and scales it. For
     * example, 1234567 becomes 123, the last digit 3 leaves 120, and 3 > 2 adds 1 for 121; a last
     * digit of 7 gives 122 when flowCounter is zero.
     */
    byte[] getImageBytes(final String address, final boolean useCaches, final boolean readTimestamp) {
        final int flow = flowCounter;
        URL url;
        try {
            url = new URL(address);
        }
        catch (MalformedURLException ex) {
            return null;
        }
        InputStream inputStream = null;
        try {
            final URLConnection openConnection = url.openConnection();
            openConnection.setUseCaches(useCaches);
            timestamp: {
                if (readTimestamp) {
                    final String headerField = openConnection.getHeaderField(decodeString(""));
                    if (headerField != null) {
                        // headerTimestamp is replaced only when the header is present; otherwise
                        // the previous value is scaled again.
                        this.headerTimestamp = TextUtils.parseTimestamp(headerField);
                    }
                    // scales the header value down by 10000 and buckets its last digit into 0, 1 or 2
                    if (this.headerTimestamp > 0L) {
                        this.headerTimestamp /= 10000L;
                        final long lastDigit = this.headerTimestamp % 10L;
                        this.headerTimestamp /= 10L;
                        this.headerTimestamp *= 10L;
                        // With flowCounter zero a digit above 5 adds only 2; otherwise it falls
                        // through and also adds 1.
                        if (lastDigit > 5L) {
                            this.headerTimestamp += 2L;
                            if (flow == 0) {
                                break timestamp;
                            }
                        }
                        if (lastDigit > 2L) {
                            this.headerTimestamp += 1L;
                        }
                    }
                }
            }
            inputStream = openConnection.getInputStream();
            int contentLength = openConnection.getContentLength();
            // An unknown length is buffered fully so the exact size is known before the array is
            // allocated.
            if (contentLength < 0) {
                final byte[] body = inputStream.readAllBytes();
                inputStream.close();
                inputStream = new ByteArrayInputStream(body);
                contentLength = inputStream.available();
            }
            int total = 0;
            if (contentLength < 0) {
                inputStream.close();
                return null;
            }
            final byte[] buffer = new byte[contentLength];
            int checkDone;
            if (flow != 0) {
                checkDone = 0;
            }
            else {
                checkDone = 1;
            }
            // Alternates a completion check with reads, pausing 3 ms after each read.
            while (true) {
                if (checkDone != 0) {
                    if (total < contentLength) {
                        checkDone = 0;
                        continue;
                    }
                    inputStream.close();
                    if (flow == 0) {
                        return buffer;
                    }
                }
                else {
                    // Each read asks for all remaining bytes but may return fewer, so the loop
                    // repeats until the buffer is full.
                    final int read = inputStream.read(buffer, total, contentLength - total);
                    // End of stream before the declared length gives null instead of a partial
                    // image.
                    if (read == -1) {
                        inputStream.close();
                        return null;
                    }
                    total += read;
                }
                Thread.sleep(3L);
                checkDone = 1;
            }
        }
        catch (Exception ex) {
            // Errors are printed, the stream is closed quietly and null is returned.
            ex.printStackTrace();
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            catch (Exception closeEx) {}
            return null;
        }
    }

    /**
     * Forwards to the panel; needs run to have created it.
     */
    public void insertImage(final String path) {
        this.chatPanel.addImage(path);
    }

    /**
     * Reads the panel's nick, so it needs the panel to exist.
     */
    public String getUserLogin() {
        return this.chatPanel.nick;
    }

    public static String getServerHost() {
        return INTChat.serverHost;
    }

    /**
     * Calls a function on the page window through JSObject. The call is skipped on Linux, in
     * localMode, or when the class lookup fails; Class.forName throws in that case and the error
     * is swallowed. Calls are best-effort and return nothing.
     */
    public void jsFunction(final String functionName, final Object[] args) {
        if (!TextUtils.isLinux) {
            try {
                if (Class.forName(decodeString("")) != null && !INTChat.localMode) {
                    final JSObject window = JSObject.getWindow(this);
                    if (window != null) {
                        window.call(functionName, args);
                    }
                }
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Passes both strings to a page JavaScript function.
     */
    public void openInfoPhoneActivateWindow(final String first, final String second) {
        final String[] args = { first, second };
        this.jsFunction(decodeString(""), args);
    }

    /**
     * On the main thread it loads everything, waits for the panel, loads the theme and then runs
     * the frame loop. A normal stop or an exception ends in clearAll, while a refused host shows a
     * message without building the panel. On the shutdown thread it waits 1.5 seconds and then
     * requests the stop.
     */
    public void run() {
        final int flow = flowCounter;
        if (!this.started) {
            shutdown: {
                try {
                    this.started = true;
                    this.refreshPanel();
                    // Loading continues only when the page host matches the accepted endings and
                    // none of the excluded ones.
                    final String host = this.getDocumentBase().getHost();
                    if (!host.endsWith(decodeString(""))
                            && !host.endsWith(decodeString(""))
                            && (host.endsWith(decodeString("")) || host.endsWith(decodeString(""))
                            || host.equals(decodeString("")))) {
                        this.updateProgress(2, decodeString(""));
                        // Must exist before the first downloadImage call, which waits on it.
                        this.mediaTracker = new MediaTracker(this);
                        // Reuses the Theme from an earlier start in the same VM.
                        if (INTChat.imageLoader == null) {
                            INTChat.imageLoader = new Theme(this);
                        }
                        this.updateProgress(4);
                        INTChat.imageLoader.loadAssets();
                        this.updateProgress(10);
                        if (INTChat.textUtils == null) {
                            INTChat.textUtils = new TextUtils();
                        }
                        this.updateProgress(12);
                        // The panel is built in three steps: construct, build components, then lay
                        // out; progress is reported between them.
                        this.chatPanel = new AppHost(this);
                        this.updateProgress(20);
                        this.chatPanel.buildComponents();
                        this.updateProgress(27, decodeString(""));
                        this.chatPanel.initLayout();
                        this.updateProgress(30);
                        this.jsFunction(decodeString(""), null);
                        // Logs in automatically when both credential parameters are present.
                        if (this.getParameter(decodeString("")) != null && this.getParameter(decodeString("")) != null) {
                            this.login(this.getParameter(decodeString("")), this.getParameter(decodeString("")));
                        }
                        // The sprite sheet is fetched with a retry without caches and handed to
                        // Theme even if null.
                        final Image spritesheet = this.downloadImage(decodeString(""), true);
                        this.updateProgress(33);
                        Theme.setSpriteSheet(spritesheet);
                        this.updateProgress(36);
                        if (this.getParameter(decodeString("")) != null
                                && this.getParameter(decodeString("")).length() > 0) {
                            final Image downloadImage = this.downloadImage(this.getParameter(decodeString("")), true);
                            if (downloadImage != null) {
                                // The banner is attached only if its image loads. Offsets and
                                // display time come from parameters; for example, 10 seconds
                                // becomes 10*1000/50 = 200 frames.
                                final BannerInfo banner = new BannerInfo();
                                banner.image = downloadImage;
                                banner.linkUrl = this.getParameter(decodeString(""));
                                banner.offsetX = this.getINTAppletParameter(decodeString(""));
                                banner.offsetY = this.getINTAppletParameter(decodeString(""));
                                // seconds converted to frames of frameDelay milliseconds
                                banner.displayFrames = this.getINTAppletParameter(decodeString("")) * 1000 / (int) this.frameDelay;
                                // Optionally fetches a reporting URL for the banner's link, with
                                // caches off.
                                if (this.getParameter(decodeString("")) != null) {
                                    this.getHTMLPage(new StringBuffer()
                                            .append(this.getParameter(decodeString("")))
                                            .append(decodeString("")).append(banner.linkUrl).toString(), null, false);
                                }
                                this.chatPanel.banner = banner;
                                this.updateProgress(42);
                            }
                        }
                        // An optional background image and its height parameter are passed to the
                        // panel.
                        if (this.getParameter(decodeString("")) != null && this.getParameter(decodeString("")).length() > 0) {
                            this.chatPanel.backImage = this.downloadImage(this.getParameter(decodeString("")), true);
                            this.chatPanel.imageHeight = this.getINTAppletParameter(decodeString(""));
                        }
                        // Refreshes again now that the panel exists, so it gets the clamped
                        // bounds.
                        this.refreshPanel();
                        this.updateProgress(45);
                        // Added hidden and then shown; the wait loop below polls until it reports
                        // visible.
                        this.chatPanel.setVisible(false);
                        this.add(this.chatPanel);
                        this.updateProgress(46);
                        this.chatPanel.show();
                        this.updateProgress(47, decodeString(""));
                        // Each pass is one frame: the readiness check below runs first, so a panel
                        // that becomes hidden or unpainted goes through theme loading again.
                        while (true) {
                            int leave;
                            frameSetup: {
                                if (this.chatPanel != null && (!this.chatPanel.isVisible() || !this.chatPanel.painted)) {
                                    int checkState;
                                    if (flow != 0) {
                                        checkState = 0;
                                    }
                                    else {
                                        checkState = 1;
                                    }
                                    // With flowCounter zero, this polls every 200 ms until the
                                    // panel is visible or a stop is requested.
                                    while (true) {
                                        if (checkState != 0) {
                                            checks: {
                                                stopCheck: {
                                                    boolean waitDone;
                                                    readFlag: {
                                                        if (this.chatPanel != null) {
                                                            waitDone = this.chatPanel.isVisible();
                                                            if (flow != 0 || flow != 0) {
                                                                break readFlag;
                                                            }
                                                            if (!waitDone && !this.stopRequested) {
                                                                checkState = 0;
                                                                continue;
                                                            }
                                                        }
                                                        if (this.chatPanel == null) {
                                                            break stopCheck;
                                                        }
                                                        // After the wait, a stop request exits instead of
                                                        // loading the theme.
                                                        waitDone = this.stopRequested;
                                                    }
                                                    if (!waitDone) {
                                                        break checks;
                                                    }
                                                }
                                                // A missing panel or a stop request exits through
                                                // clearAll.
                                                if (flow == 0) {
                                                    leave = 1;
                                                    break frameSetup;
                                                }
                                            }
                                            // the panel is ready: load its images and show it
                                            this.chatPanel.setVisible(false);
                                            try {
                                                // The pause and repaint let the progress box come
                                                // back while the panel is hidden.
                                                Thread.sleep(300L);
                                            }
                                            catch (Exception ex) {}
                                            this.repaint();
                                            final String parameter = this.getParameter(decodeString(""));
                                            // A parameter longer than 5 characters selects the
                                            // last request index as the mode.
                                            if (parameter != null && parameter.length() > 5) {
                                                this.chatPanel.mode = Theme.getRequestCount() - 1;
                                            }
                                            this.updateProgress(53, decodeString(""));
                                            // Theme images are fetched only on the first load or
                                            // when the mode differs from the one already loaded;
                                            // AppHost.loaded and pendingMode are static, so a
                                            // restart can skip this.
                                            if (!AppHost.loaded || AppHost.pendingMode != this.chatPanel.mode) {
                                                final Image requestImage = Theme.getRequestImage(this.chatPanel.mode);
                                                this.updateProgress(60, decodeString(""));
                                                // Without the request image, loading ends with an
                                                // error message on the progress box and no frame
                                                // loop.
                                                if (requestImage == null) {
                                                    this.statusText = decodeString("");
                                                    this.updateProgress(63, decodeString(""));
                                                    this.repaint();
                                                    return;
                                                }
                                                // Slices the sheet, waits for the images and loads
                                                // the mode's palette; pendingMode is recorded last,
                                                // so a failure earlier in this block causes a reload
                                                // next time.
                                                Theme.sliceSheet(requestImage);
                                                this.updateProgress(75, decodeString(""));
                                                Theme.waitForImages();
                                                this.updateProgress(85, decodeString(""));
                                                Theme.loadPalette(this.chatPanel.mode);
                                                this.updateProgress(90, decodeString(""));
                                                AppHost.pendingMode = this.chatPanel.mode;
                                            }
                                            this.chatPanel.applyTheme();
                                            this.updateProgress(95, decodeString(""));
                                            this.refreshPanel();
                                            this.chatPanel.showLoginPanels();
                                            this.updateProgress(100, null);
                                            // Becoming visible and painted makes paint stop
                                            // drawing the progress box; break leaves the polling
                                            // loop.
                                            this.chatPanel.setVisible(true);
                                            break;
                                        }
                                        // Poll interval while waiting for the panel to become
                                        // visible.
                                        try {
                                            Thread.sleep(200L);
                                        }
                                        catch (Exception ex) {
                                            checkState = 1;
                                            continue;
                                        }
                                        checkState = 1;
                                    }
                                }
                                // Frame start time, used by tick and by the sleep calculation
                                // below.
                                this.lastFrameTime = System.currentTimeMillis();
                                leave = 0;
                            }
                            while (true) {
                                // leave is set only when the loop must end; with flowCounter zero
                                // this goes to clearAll.
                                if (leave != 0) {
                                    if (flow == 0) {
                                        break shutdown;
                                    }
                                    leave = 0;
                                }
                                else {
                                    resize: {
                                        if (this.needsRefresh) {
                                            // Counted refresh: it happens only once four frames
                                            // have passed since the last resize reset the counter.
                                            if (this.resizeCount >= 4) {
                                                this.refreshPanel();
                                            }
                                            this.resizeCount++;
                                            // With flowCounter zero, a frame that handles a
                                            // pending refresh skips the tick.
                                            if (flow == 0) {
                                                break resize;
                                            }
                                        }
                                        // Ticking pauses while a shutdown is pending, during the
                                        // 1.5 second grace period.
                                        if (this.shutdownThread == null && this.chatPanel != null) {
                                            this.chatPanel.tick(this.lastFrameTime);
                                        }
                                    }
                                    // remaining time of this frame
                                    this.lastFrameTime = this.frameDelay - System.currentTimeMillis() + this.lastFrameTime;
                                    // A frame that ran past its delay gives zero or less; clamping
                                    // to 1 ms keeps the sleep valid and still yields the CPU.
                                    if (this.lastFrameTime <= 0L) {
                                        this.lastFrameTime = 1L;
                                    }
                                    // Forces a collection every 800 frames.
                                    if (this.gcCountdown <= 0) {
                                        System.gc();
                                        this.gcCountdown = 800;
                                    }
                                    this.gcCountdown--;
                                    try {
                                        // clearAll nulls mainThread, so a thread being torn down
                                        // does not sleep.
                                        if (this.mainThread != null) {
                                            Thread.sleep(this.lastFrameTime);
                                        }
                                    }
                                    catch (Exception ex) {}
                                    // Continues with the next frame while running; otherwise it
                                    // sets leave so the loop exits through clearAll.
                                    if (this.mainThread != null && !this.stopRequested) {
                                        break;
                                    }
                                    leave = 1;
                                }
                            }
                        }
                    }
                    // Reached only when the host check fails; the message stays on the progress
                    // box.
                    this.statusText = decodeString("");
                    this.updateProgress(100,
                            decodeString(""));
                    this.repaint();
                    return;
                }
                catch (Exception ex) {
                    // Any loading or frame error is printed and then falls through to clearAll.
                    ex.printStackTrace();
                }
            }
            this.clearAll();
            if (flow == 0) {
                return;
            }
        }
        // Shutdown thread path: the grace period lets a quick start, such as a reload of the page,
        // cancel the stop.
        try {
            Thread.sleep(1500L);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // start clears shutdownThread to cancel; otherwise this stops the frame loop.
        if (this.shutdownThread != null) {
            this.stopRequested = true;
        }
    }

    /**
     * Required by ComponentListener; moving needs no action.
     */
    public void componentMoved(final ComponentEvent componentEvent) {
    }

    // XOR with a repeating five-value key
    private static String decodeString(final String encoded) {
        final char[] charArray = encoded.toCharArray();
        for (int length = charArray.length, i = 0; i < length; ++i) {
            int key;
            // The key is chosen by position modulo 5; for example, index 7 uses 7 % 5 = 2, so key
            // 98. XOR undoes itself, so applying the same key twice gives back the input.
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 98;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 39;
                    break;
            }
            charArray[i] = (char)(charArray[i] ^ key);
        }
        return new String(charArray);
    }
}
