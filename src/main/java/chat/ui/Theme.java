/*
 * Loads the skin images and keeps them in static fields shared across the program. The constructor
 * takes URL prefixes from applet parameters and maps fixed keys in imageCache to a 1x1 white
 * blankImage. sliceSheet and loadAssets cut sheets into pieces with cropImage, which queues each
 * crop in pendingImages so that waitForImages can block until the toolkit finishes them. getImage
 * and getComponentImage either download at once or queue a key in pendingKeys and wake a
 * background loader, whose run() downloads and caches each key and repaints any registered
 * component. A list of ImageRequest entries, built by loadList and addRequest, supplies per-skin
 * palettes, images and thumbnails that are fetched lazily and cached in each entry.
 */
package chat.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;
import java.util.Vector;

import app.client.TextUtils;
import codec.Codec;
import unnamed.INTChat;

public class Theme implements Runnable {

    /**
     * Counts loadAssets calls not yet matched by release(). The loader thread is stopped when it
     * drops back to zero.
     */
    public static int    activeUsers;
    static Thread        loaderThread;
    /**
     * True while run() is draining pendingKeys. Callers skip the wake-up then, because the drain
     * loop reaches newly queued keys anyway.
     */
    static boolean       loading = false;
    /**
     * True from loader start until the last release(). It keeps both loops in run() going.
     */
    static boolean       running = false;
    static Vector        requests;
    static Vector        pendingImages;
    static Vector        pendingKeys;
    public static Image  mainImage;
    public static Image  blankImage;
    /**
     * baseUrl prefixes component images and the main image, skinUrl prefixes per-request skin
     * files, and localUrl prefixes keys fetched from the local location. The constructor lets
     * applet parameters replace each one.
     */
    public static String baseUrl  = decode("");
    public static String skinUrl  = decode("");
    public static String localUrl = decode("");
    private static INTChat applet;
    static final String  emptyPrefix = "";
    static final String  emptySuffix = "";
    /**
     * Index in requests of the entry with the distinguished label, or -1 until addRequest adds
     * one.
     */
    static int           firstIndex  = -1;
    /**
     * Maps a key to its Image. blankImage means the image is known to be absent, and mainImage
     * means a component image is still being fetched by the loader.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Maps a queued key to the component that run() repaints once that key is cached. Each entry
     * is removed after one repaint.
     */
    static Hashtable     repaintTargets = new Hashtable();
    public static Image[] tiles;
    public static Image[] upArrowIcons;
    public static Image[] downArrowIcons;
    public static Image[] tabCenter;
    public static Image[] wideBars;
    public static Image[] midBars;
    public static Image[] tabActive;
    public static Image[] tabHover;
    public static Image[] bodyParts;
    public static Image[] portraits;
    public static Image[] frameEdgesA;
    public static Image[] sideTabs;
    public static Image[] frameEdgesB;
    public static Image[] sliderLeft;
    public static Image[] sliderRight;
    public static Image[] icons;
    public static Image[] smallIcons;
    public static Image[] radioImages;
    public static Image[] bullets;
    public static Image[] menuLeft;
    public static Image[] menuRight;
    public static Image[] tabLeft;
    public static Image[] tabRight;
    public static Image[] footerImages;
    public static Image[][] sideGrid;
    public static Image[][] dialogEdgesA;
    public static Image[][] dialogEdgesB;
    public static Image[][] statusIcons;
    public static Image[][] bodyGrid;
    public static Image[][] optionSkin;
    public static Image[][] optionSelectedSkin;
    public static Image[][] buttonSkin;
    public static Image[][] startButtonSkin;
    static Image          spriteSheet;
    public static Image   paletteImage;
    /**
     * Forty colours filled by loadPalette from the 4x10 palette image, indexed by slot number.
     */
    public static Color[] palette;
    public static final Font[] fonts = {
        new Font(decode(""), Font.BOLD, 12),
        new Font(decode(""), Font.PLAIN, 12),
        new Font(decode(""), Font.BOLD, 11),
        new Font(decode(""), Font.PLAIN, 11),
        new Font(decode(""), Font.BOLD, 13),
        new Font(decode(""), Font.PLAIN, 13)
    };
    /**
     * Most methods copy this into a local t, and their loops and branches do their work only while
     * it is 0, its default value.
     */
    public static int     controlFlag;

    /**
     * Synchronizing on loaderThread is required to call notify on its monitor. The notify ends the
     * loader's wait so that it sees running false and exits, and clearing the reference lets a
     * later loadAssets start a new thread.
     */
    public static void release() {
        activeUsers--;
        if (activeUsers == 0) {
            running = false;
            synchronized (loaderThread) {
                loaderThread.notify();
            }
            loaderThread = null;
        }
    }

    /**
     * Replaces requests with pairs from a semicolon-separated list, label first and then path.
     * "a;b;c;d" gives label a with path b and label c with path d, and an odd trailing item is
     * dropped because the loop needs i < length - 1.
     */
    public static void loadList(String s) {
        int t = controlFlag;
        String[] arr = TextUtils.splitOn(s, ';');
        requests.removeAllElements();
        int i = 0;
        if (t == 0) {
            while (i < arr.length - 1) {
                addRequest(arr[i + 1], arr[i], null, null);
                i += 2;
                if (t != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Adds the distinguished request on demand if none has been recorded. addRequest sets
     * firstIndex when it sees that label.
     */
    static int getFirstIndex() {
        if (firstIndex < 0) {
            addRequest(decode(""), decode(""), null, null);
        }
        return firstIndex;
    }

    /**
     * The three queues are created only once and are shared by every instance, because they are
     * static.
     */
    public Theme(INTChat app) {
        int t = controlFlag;
        applet = app;
        if (requests == null) {
            requests = new Vector();
        }
        if (pendingImages == null) {
            pendingImages = new Vector();
        }
        if (pendingKeys == null) {
            pendingKeys = new Vector();
        }
        String v = app.getParameter(decode(""));
        if (v != null) baseUrl = v;
        v = app.getParameter(decode(""));
        if (v != null) skinUrl = v;
        v = app.getParameter(decode(""));
        if (v != null) localUrl = v;
        // The 1x1 white image is the marker for keys that need no download. Lookups of the keys
        // below return it directly.
        blankImage = app.createImage(1, 1);
        Graphics g = blankImage.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 1, 1);
        String[] emptySlots = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        int i = 0;
        if (t == 0) {
            while (i < emptySlots.length) {
                imageCache.put(emptySlots[i], blankImage);
                i++;
                if (t != 0) {
                    break;
                }
            }
        }
        // When this parameter is present, its value is passed through Codec.decode and split on
        // spaces, and each name is also mapped to the blank image.
        v = app.getParameter(decode(""));
        if (t == 0) {
            if (v != null) {
                v = Codec.decode(app.getParameter(decode("")));
                String[] names = TextUtils.splitOn(v, ' ');
                i = 0;
                if (t == 0) {
                    while (i < names.length) {
                        imageCache.put(names[i], blankImage);
                        i++;
                        if (t != 0) {
                            break;
                        }
                    }
                    if (t == 0) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * XOR with the same key is its own inverse, so applying decode twice returns the input.
     */
    private static String decode(String s) {
        char[] buf = s.toCharArray();
        int len = buf.length;
        // XOR with a repeating five-value key
        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0:  key = 31; break;
                case 1:  key = 86; break;
                case 2:  key = 42; break;
                case 3:  key = 15; break;
                default: key = 53; break;
            }
            buf[i] = (char)(buf[i] ^ key);
        }
        return new String(buf);
    }

    public static Image getImage(String path, boolean sync) {
        int t = controlFlag;
        // Local images are cached under a prefix plus the path, which keeps them apart from the
        // unprefixed keys of getComponentImage.
        Image result = (Image) imageCache.get(decode("") + path);
        if (result == null) {
            // A synchronous call downloads from localUrl and caches only on success. A failure
            // returns null and leaves nothing cached, so the next call tries again.
            if (sync) {
                result = applet.downloadImage(localUrl + path, true);
                if (result != null) {
                    imageCache.put(decode("") + path, result);
                }
                if (t == 0) {
                    return result;
                }
            }
            // An asynchronous call queues the prefixed key and returns null. run() later
            // recognizes the prefix and fetches from localUrl.
            pendingKeys.addElement(decode("") + path);
            // The loader is woken only when it is alive and idle. A loader in the middle of
            // draining picks up the new key without a notify.
            if (!loading && running) {
                synchronized (loaderThread) {
                    loaderThread.notify();
                }
                if (t == 0) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * The first pass asks the toolkit to start producing every queued crop, pausing 10 ms at
     * indices 0, 10, 20 and so on. The second pass waits until none remain.
     */
    public static void waitForImages() {
        int t = controlFlag;
        Toolkit tk = Toolkit.getDefaultToolkit();
        int i = 0;
        if (t == 0) {
            while (i < pendingImages.size()) {
                tk.prepareImage((Image) pendingImages.elementAt(i), -1, -1, null);
                if (i % 10 == 0) {
                    try { Thread.sleep(10L); } catch (Exception ignored) {}
                    if (t != 0) {
                        return;
                    }
                }
                i++;
                if (t != 0) {
                    return;
                }
            }
        }
        int remaining = pendingImages.size();
        if (t == 0) {
            // Each round starts from the full size and subtracts every image that is complete,
            // aborted or failed, then sleeps 50 ms. The loop ends on a round where nothing is left
            // unfinished.
            while (remaining > 0) {
                if (t == 0) {
                    remaining = pendingImages.size();
                    for (int j = 0; j < pendingImages.size(); j++) {
                        int status = tk.checkImage((Image) pendingImages.elementAt(j), -1, -1, null);
                        // finished, aborted or failed
                        if ((status & ImageObserver.ALLBITS) != 0 || (status & ImageObserver.ABORT) != 0 || (status & ImageObserver.ERROR) != 0) {
                            remaining--;
                        }
                    }
                    try { Thread.sleep(50L); } catch (Exception ignored) {}
                }
            }
            // Clears the queue so the next slicing pass waits only for its own crops.
            pendingImages.removeAllElements();
            if (t == 0) {
                return;
            }
        }
    }

    /**
     * imgs holds eight pieces: 1 and 5 are the left and right edges, 7 and 3 the top and bottom,
     * and 0, 6, 2 and 4 the four corners. Edges are tiled in 24 px steps from 9 px in. With y=0
     * and h=100, side pieces go at y 9, 33 and 57, since 81 > 76 stops the loop.
     */
    public static void drawFrame(Graphics g, Image[] imgs, int x, int y, int w, int h) {
        int t = controlFlag;
        int px = y + 9;
        if (t == 0) {
            while (px <= y + h - 24) {
                g.drawImage(imgs[1], x, px, null);
                g.drawImage(imgs[5], x + w - 9, px, null);
                px += 24;
                if (t != 0) {
                    return;
                }
            }
        }
        px = x + 9;
        if (t == 0) {
            while (px <= x + w - 24) {
                g.drawImage(imgs[3], px, y + h - 9, null);
                g.drawImage(imgs[7], px, y, null);
                px += 24;
                if (t != 0) {
                    return;
                }
            }
            // A last top and bottom piece at w - 33 closes the gap the 24 px tiling leaves before
            // the right corner. The corners are drawn last, over the ends of the tiles.
            g.drawImage(imgs[0], x, y, null);
            g.drawImage(imgs[7], x + w - 33, y, null);
            g.drawImage(imgs[6], x + w - 9, y, null);
            g.drawImage(imgs[2], x, y + h - 24, null);
            g.drawImage(imgs[3], x + w - 33, y + h - 9, null);
            g.drawImage(imgs[4], x + w - 9, y + h - 24, null);
        }
    }

    /**
     * Returns -1 for a null sheet. Otherwise it clears pendingImages, cuts fixed rectangles into
     * every static array and returns the number of crops queued, so the caller can wait on them.
     * Each call replaces the arrays. For a non-null sheet the count is 131: 4 status icons, 8 body
     * cells, 7 small icons, 6 from the pairs loop, 33 per pass of the three-pass loop and 7
     * extras.
     */
    public static int sliceSheet(Image sheet) {
        int t = controlFlag;
        if (sheet == null) {
            return -1;
        }
        pendingImages.removeAllElements();
        statusIcons = new Image[2][2];
        int row = 0;
        if (t == 0) {
            do {
                int col = 0;
                for (; col < 2; col++) {
                    // Status icon [row][col] is 9x5 at x = 86 + 60*row + 10*col and y = 24, so
                    // [1][0] comes from (146, 24).
                    statusIcons[row][col] = cropImage(sheet, 86 + row * 60 + col * 10, 24, 9, 5);
                    if (t != 0) {
                        break;
                    }
                }
                row++;
            } while (row < 2 && t == 0);
            if (t == 0) {
                bodyGrid = new Image[4][2];
                row = 0;
                if (t == 0) {
                    while (row < 4) {
                        for (int col = 0; col < 2; col++) {
                            bodyGrid[row][col] = cropImage(sheet, 55 + row * 26, 109 + col * 25, 25, 24);
                            if (t != 0) {
                                break;
                            }
                        }
                        row++;
                        if (t != 0) {
                            break;
                        }
                    }
                    if (t == 0) {
                        smallIcons = new Image[7];
                        int n = 0;
                        if (t == 0) {
                            do {
                                smallIcons[n] = cropImage(sheet, 187 + n * 17, 2, 16, 16);
                                n++;
                            } while (n < 7 && t == 0);
                            if (t == 0) {
                                bullets = new Image[2];
                                bodyParts = new Image[2];
                                radioImages = new Image[2];
                                n = 0;
                                if (t == 0) {
                                    do {
                                        bullets[n] = cropImage(sheet, 68, 68 + n * 12, 11, 11);
                                        bodyParts[n] = cropImage(sheet, 28, 109 + n * 25, 26, 24);
                                        radioImages[n] = cropImage(sheet, 68 + n * 12, 44, 10, 10);
                                        n++;
                                    } while (n < 2 && t == 0);
                                    if (t == 0) {
                                        tabRight = new Image[3];
                                        tabLeft = new Image[3];
                                        tabActive = new Image[3];
                                        tabHover = new Image[3];
                                        menuLeft = new Image[3];
                                        menuRight = new Image[3];
                                        tabCenter = new Image[3];
                                        sliderLeft = new Image[3];
                                        sliderRight = new Image[3];
                                        wideBars = new Image[3];
                                        midBars = new Image[3];
                                        portraits = new Image[5];
                                        sideTabs = new Image[3];
                                        tiles = new Image[3];
                                        upArrowIcons = new Image[3];
                                        downArrowIcons = new Image[3];
                                        sideGrid = new Image[2][3];
                                        optionSkin = new Image[3][3];
                                        optionSelectedSkin = new Image[3][3];
                                        buttonSkin = new Image[3][3];
                                        dialogEdgesA = new Image[2][3];
                                        dialogEdgesB = new Image[2][3];
                                        frameEdgesA = new Image[8];
                                        frameEdgesB = new Image[8];
                                        n = 0;
                                        if (t == 0) {
                                            do {
                                                // Most three-state pieces are stacked vertically 25
                                                // px apart, so state n sits at y + 25n.
                                                tabRight[n] = cropImage(sheet, 159, 109 + n * 25, 17, 24);
                                                tabLeft[n] = cropImage(sheet, 177, 109 + n * 25, 17, 24);
                                                tabActive[n] = cropImage(sheet, 195, 109 + n * 25, 26, 24);
                                                tabCenter[n] = cropImage(sheet, 233, 33 + n * 25, 23, 24);
                                                tabHover[n] = cropImage(sheet, 222, 109 + n * 25, 26, 24);
                                                menuLeft[n] = cropImage(sheet, 329, 109 + n * 25, 17, 24);
                                                menuRight[n] = cropImage(sheet, 347, 109 + n * 25, 17, 24);
                                                sliderLeft[n] = cropImage(sheet, 102 + n * 10, 33, 9, 24);
                                                sliderRight[n] = cropImage(sheet, 102 + n * 10, 58, 9, 24);
                                                wideBars[n] = cropImage(sheet, 276, 109 + n * 25, 52, 24);
                                                midBars[n] = cropImage(sheet, 249, 109 + n * 25, 25, 24);
                                                portraits[n] = cropImage(sheet, 1, 109 + n * 25, 26, 24);
                                                sideTabs[n] = cropImage(sheet, 46, 33 + n * 25, 10, 24);
                                                tiles[n] = cropImage(sheet, 1 + n * 18, 1, 17, 30);
                                                upArrowIcons[n] = cropImage(sheet, 257, 33 + n * 25, 23, 24);
                                                downArrowIcons[n] = cropImage(sheet, 281, 33 + n * 25, 23, 24);
                                                for (int k = 0; k < 3; k++) {
                                                    optionSkin[n][k] = cropImage(sheet, 305 + k * 10, 33 + n * 25, 9, 24);
                                                    optionSelectedSkin[n][k] = cropImage(sheet, 335 + k * 10, 33 + n * 25, 9, 24);
                                                    buttonSkin[n][k] = cropImage(sheet, 203 + k * 10, 33 + n * 25, 9, 24);
                                                    if (t != 0) {
                                                        break;
                                                    }
                                                }
                                                dialogEdgesA[0][n] = cropImage(sheet, 86 + n * 10, 2, 9, 21);
                                                dialogEdgesA[1][n] = cropImage(sheet, 56 + n * 10, 3, 9, 26);
                                                dialogEdgesB[0][n] = cropImage(sheet, 146 + n * 10, 2, 9, 21);
                                                dialogEdgesB[1][n] = cropImage(sheet, 116 + n * 10, 3, 9, 26);
                                                frameEdgesA[n] = cropImage(sheet, 1, 33 + n * 25, 9, 24);
                                                // These pieces are taken from the bottom up, y 83,
                                                // 58 then 33, for slots 4 to 6. Slots 3 and 7, the
                                                // horizontal 24x9 edges, are filled after the loop.
                                                frameEdgesA[n + 4] = cropImage(sheet, 36, 83 - n * 25, 9, 24);
                                                frameEdgesB[n] = cropImage(sheet, 57, 33 + n * 25, 9, 24);
                                                frameEdgesB[n + 4] = cropImage(sheet, 92, 83 - n * 25, 9, 24);
                                                n++;
                                            } while (n < 3 && t == 0);
                                            if (t == 0) {
                                                // The loop fills portraits 0 to 2, and slots 3 and 4
                                                // take two 16x16 pieces.
                                                portraits[3] = cropImage(sheet, 306, 2, 16, 16);
                                                portraits[4] = cropImage(sheet, 323, 2, 16, 16);
                                                frameEdgesA[3] = cropImage(sheet, 11, 98, 24, 9);
                                                frameEdgesA[7] = cropImage(sheet, 11, 33, 24, 9);
                                                frameEdgesB[3] = cropImage(sheet, 67, 98, 24, 9);
                                                frameEdgesB[7] = cropImage(sheet, 67, 33, 24, 9);
                                                // 4x10 pixels give exactly the 40 colours that
                                                // loadPalette reads from this image.
                                                paletteImage = cropImage(sheet, 69, 56, 4, 10);
                                                return pendingImages.size();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    static void addRequest(String path, String label, Image image, Image thumbnail) {
        ImageRequest req = new ImageRequest();
        req.label = label;
        req.path = path;
        // Thumbnails always start empty, and getThumbnail downloads one on first use.
        req.thumbnail = null;
        req.image = image;
        if (label.equals(decode(""))) {
            firstIndex = requests.size();
        }
        requests.addElement(req);
    }

    public static int getRequestCount() {
        return requests.size();
    }

    /**
     * Returns false when index is out of range. Cached colours are reused. Otherwise it reads the
     * 40 pixels of the shared paletteImage, turns each into a Color and stores the result in the
     * request, so later calls for the same index skip the work.
     */
    public static boolean loadPalette(int index) {
        int t = controlFlag;
        if (index >= requests.size()) {
            return false;
        }
        ImageRequest req = (ImageRequest) requests.elementAt(index);
        if (req.colors != null) {
            palette = req.colors;
            return true;
        }
        int w = 4, h = 10;
        int[] pixels = new int[w * h];
        int retry = 0;
        PixelGrabber grabber = null;
        try {
            grabber = new PixelGrabber(paletteImage, 0, 0, w, h, pixels, 0, w);
            grabber.startGrabbing();
        } catch (Exception ignored) {
            retry = 4;
        }
        if (t == 0) {
            // Polls every 200 ms while the grab is neither complete nor aborted. retry counts 0 to
            // 3, so after four sleeps, about 800 ms, it reaches 4 and the fallback below runs. A
            // failed grabber start or an interrupt sets retry to 4 at once.
            while (retry <= 3 && grabber != null && (grabber.getStatus() & ImageObserver.ALLBITS) == 0 && (grabber.getStatus() & ImageObserver.ABORT) == 0) {
                try { Thread.sleep(200L); } catch (InterruptedException ignored) { retry = 4; }
                retry++;
                if (t != 0) { break; }
            }
            if (retry > 3 || grabber == null || (grabber.getStatus() & ImageObserver.ABORT) != 0) {
                // Fall back to reading the colours as a list of hex values from a page
                String html = applet.getHTMLPage(skinUrl + req.label + decode(""), INTChat.ADDR_BASE_DOCUMENT);
                String[] vals = TextUtils.splitOn(html, ';');
                // Needs more than 40 fields. Values are read row by row into pixels[r*10 + kk].
                // With 40 fields or fewer, pixels keeps whatever the grab produced, with zeros
                // where nothing arrived.
                if (vals.length > 40) {
                    int vi = 0;
                    if (t == 0) {
                        for (int r = 0; r < 4; r++) {
                            for (int kk = 0; kk < 10; kk++) {
                                pixels[r * 10 + kk] = -Integer.parseInt(vals[vi++], 16);
                                if (t != 0) break;
                            }
                            if (t != 0) break;
                        }
                    }
                }
            }
        }
        palette = new Color[40];
        int i = 0;
        if (t == 0) {
            while (i < 40) {
                // new Color(int) uses only the low 24 bits as RGB, so any alpha bits in the
                // grabbed pixel are ignored.
                palette[i] = new Color(pixels[i]);
                i++;
                if (t != 0) break;
            }
            req.colors = palette;
            requests.setElementAt(req, index);
            return true;
        }
        return true;
    }

    public void loadAssets() {
        startButtonSkin = new Image[3][3];
        Image[] sheet = new Image[9];
        // When this parameter is present, its image is cut into a 3x3 grid of 9x24 cells and
        // copied row-major into startButtonSkin, so cell index 5 becomes [1][2]. If the download
        // fails, sliceGrid leaves the sheet empty and every slot is null.
        if (applet.getParameter(decode("")) != null) {
            Image chatImg = applet.downloadImage(applet.getParameter(decode("")), true);
            sliceGrid(chatImg, sheet, 3, 3, 9, 24);
            applet.updateProgress(6);
            waitForImages();
            int row = 0;
            do {
                int col = 0;
                do {
                    startButtonSkin[row][col] = sheet[row * 3 + col];
                    col++;
                } while (col < 3 && controlFlag == 0);
                row++;
            } while (row < 3 && controlFlag == 0);
        }
        applet.updateProgress(7);
        // A failed download falls back to the blank image. This matters because getComponentImage
        // hands mainImage out as its placeholder.
        mainImage = applet.downloadImage(baseUrl + decode(""));
        if (mainImage == null) {
            mainImage = blankImage;
        }
        if (applet.getParameter(decode("")) != null) {
        }
        footerImages = new Image[5];
        // One row of five 28x24 footer pieces, so piece k starts at x = 28k.
        sliceGrid(applet.downloadImage(decode(""), true), footerImages, 1, 5, 28, 24);
        applet.updateProgress(8);
        // Only the first call starts the loader. Later calls only raise activeUsers, which must be
        // matched by one release() each.
        if (loaderThread == null) {
            loaderThread = new Thread(this, decode(""));
            running = true;
            loaderThread.start();
        }
        applet.updateProgress(9);
        activeUsers++;
    }

    /**
     * Returns null for an empty path or a key cached as blankImage, which marks a known-missing
     * image. A synchronous miss downloads and caches blankImage on failure, so it is not retried,
     * and returns the download itself.
     */
    public static Image getComponentImage(Component target, String path, boolean sync) {
        if (path.length() == 0) {
            return null;
        }
        Image cached = (Image) imageCache.get(path);
        if (cached == null) {
            if (sync) {
                cached = applet.downloadImage(baseUrl + path + decode(""));
                imageCache.put(path, cached != null ? cached : blankImage);
                return cached;
            }
            // An asynchronous miss queues the key, records the component to repaint and caches
            // mainImage as a placeholder. Later calls therefore return the placeholder instead of
            // queueing again, until run() replaces it.
            pendingKeys.addElement(path);
            if (target != null) {
                repaintTargets.put(path, target);
            }
            imageCache.put(path, mainImage);
            if (!loading && running) {
                synchronized (loaderThread) {
                    loaderThread.notify();
                }
            }
            return mainImage;
        }
        if (cached == blankImage) {
            return null;
        }
        return cached;
    }

    /**
     * Returns null for an index past the end. Otherwise the request's image is downloaded on first
     * use and kept. A failed download stays null, so the next call tries again.
     */
    public static Image getRequestImage(int index) {
        if (index >= requests.size()) {
            return null;
        }
        ImageRequest req = (ImageRequest) requests.elementAt(index);
        if (req.image == null) {
            req.image = applet.downloadImage(skinUrl + req.label + decode(""), true);
            requests.setElementAt(req, index);
        }
        return req.image;
    }

    /**
     * Cell (row, col) is cropped at (col*cellW, row*cellH) into dest[row*cols + col]. For 3x3
     * cells of 9x24, index 5 is row 1, col 2 at (18, 24). It returns false and leaves dest
     * untouched when src or dest is null.
     */
    private static boolean sliceGrid(Image src, Image[] dest, int rows, int cols, int cellW, int cellH) {
        int t = controlFlag;
        if (src == null || dest == null) {
            return false;
        }
        boolean result;
        int row = 0;
        if (t == 0) {
            while (true) {
                if (row >= rows) {
                    result = true;
                    break;
                }
                int col = 0;
                if (t == 0) {
                    while (col < cols) {
                        dest[row * cols + col] = cropImage(src, col * cellW, row * cellH, cellW, cellH);
                        col++;
                        if (t != 0) {
                            break;
                        }
                    }
                }
                row++;
            }
            if (t == 0) {
                return result;
            }
            return true;
        }
        result = true;
        return result;
    }

    /**
     * A null source gives null and queues nothing. Every real crop is added to pendingImages, so
     * waitForImages covers it, and the toolkit produces its pixels only on demand.
     */
    private static Image cropImage(Image src, int x, int y, int w, int h) {
        if (src == null) {
            return null;
        }
        ImageProducer src2 = src.getSource();
        ImageProducer crop = new FilteredImageSource(src2, new CropImageFilter(x, y, w, h));
        Image result = applet.createImage(crop);
        pendingImages.addElement(result);
        return result;
    }

    /**
     * Cuts a single row of 48 icons of 15x15, so icon k starts at x = 15k, and waits for them.
     * With a null image the array stays all null.
     */
    public static void setSpriteSheet(Image img) {
        spriteSheet = img;
        icons = new Image[48];
        if (img != null) {
            sliceGrid(img, icons, 1, icons.length, 15, 15);
            waitForImages();
        }
    }

    /**
     * Handles keys in first-in, first-out order. The head key is removed only after its download,
     * so the queue is not seen as empty while a fetch is in progress.
     */
    public void run() {
        while (running) {
            loading = true;
            while (true) {
                String key;
                if (pendingKeys.size() > 0) {
                    key = (String) pendingKeys.elementAt(0);
                } else {
                    loading = false;
                    // Sleep until keys are queued or the loader is released
                    while (running && loaderThread != null && pendingKeys.size() == 0) {
                        synchronized (loaderThread) {
                            try {
                                if (running && pendingKeys.size() == 0) {
                                    loaderThread.wait();
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                    // Leaves the drain loop. The outer loop then checks running again, so a
                    // release() ends the thread here.
                    break;
                }
                // Prefixed keys from getImage are fetched from localUrl with the prefix removed.
                // Other keys are fetched from baseUrl with the suffix added.
                boolean isLocal = key.startsWith(decode(""));
                String url = isLocal
                    ? localUrl + key.substring(decode("").length())
                    : baseUrl + key + decode("");
                Image img = applet.downloadImage(url);
                // A failed local download is not cached, so getImage can try again. A failed
                // component download caches blankImage, which getComponentImage turns into null.
                if (img != null || !isLocal) {
                    imageCache.put(key, img != null ? img : blankImage);
                }
                pendingKeys.removeElementAt(0);
                Component target = (Component) repaintTargets.get(key);
                if (target == null) {
                    continue;
                }
                repaintTargets.remove(key);
                target.repaint();
            }
        }
    }

    /**
     * index must be below getRequestCount(). Unlike getRequestImage there is no range check, so
     * Vector.elementAt throws for a bad index. The thumbnail is downloaded once and kept in the
     * request.
     */
    public static Image getThumbnail(int index) {
        ImageRequest req = (ImageRequest) requests.elementAt(index);
        if (req.thumbnail == null) {
            req.thumbnail = applet.downloadImage(skinUrl + req.label + decode(""));
            requests.setElementAt(req, index);
        }
        return req.thumbnail;
    }
}
