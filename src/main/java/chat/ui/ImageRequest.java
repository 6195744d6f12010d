package chat.ui;

import java.awt.Color;
import java.awt.Image;

// one skin of the list: its name, file, images and palette once loaded
class ImageRequest {
    String label;
    String path;
    Image image;
    Image thumbnail;
    Color[] colors;
}
