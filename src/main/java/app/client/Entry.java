package app.client;

import java.util.Vector;

// a node of a TreePanel: a group (with children) or a leaf
public class Entry {
    public String label;
    public boolean isGroup;
    public boolean expanded;
    public boolean locked;      // set on the fixed groups of a tree
    public boolean selected;    // set while parsing: TreePanel selects the entry and opens its groups
    public Vector children = new Vector();
    public Entry parent;        // null for the top-level entries
    public int y;               // top of the row where it was last drawn

    public Entry(String label, boolean isGroup) {
        this.label = label;
        this.isGroup = isGroup;
    }
}
