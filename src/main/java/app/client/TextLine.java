/*
 * Holds a label with a dirty flag, a list of coordinate pairs and optional Settings built from a
 * title.
 */
package app.client;

public class TextLine {
    String label;
    boolean dirty = false;
    int startX = 0;
    int startY = 0;
    public int id = 0;
    int count = 0;
    int[][] points;
    Settings settings;

    String getTitle() {
        if (settings != null)
            return settings.title;
        else
            return null;
    }

    public TextLine(String title, String label, int id) {
        this.label = label;
        this.id = id;
        // Starts with a single (0, 0) point.
        points = new int[1][2];
        count = 1;
        if (title != null) {
            settings = new Settings(title, (short) 0, 0, 0, 0, 0);
        }
    }

    /**
     * Reuses the array unless len exceeds count, so points.length may exceed count; entries past
     * count are left stale.
     */
    void copyPoints(int[][] src, int len) {
        if (len > count) {
            points = new int[len][2];
        }
        count = len;
        // In alternate mode the first point is copied before the bound is checked.
        for (int idx = 0; (idx == 0 && Labeled.altMode) || idx < count; idx++) {
            points[idx][0] = src[idx][0];
            points[idx][1] = src[idx][1];
        }
    }

    public void setLabel(String text) {
        // Set on every label change; nothing in this class clears it.
        dirty = true;
        label = text;
    }

    public String getLabel() {
        return label;
    }
}
