/*
 * Holds a banner's image, link, drawing offset and frame count.
 */
package app.client;

import java.awt.Image;

public class BannerInfo {
    public Image image;
    public String linkUrl;
    public int offsetX, offsetY;
    public int displayFrames;
}
