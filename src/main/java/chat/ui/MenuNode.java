/*
 * Holds one named menu node with a type, a channel id and a list of child strings, and an expanded
 * flag that starts false.
 */
package chat.ui;

import java.util.Vector;

class MenuNode {
    String name;
    int type;
    int channelId;
    Vector children;
    boolean expanded = false;
    public static final String NAMES[] = {
        decode(""), decode(""), decode("")
    };
    public static final String EMPTY = "";

    public MenuNode(String s, int i, int j) {
        name = s;
        type = i;
        channelId = j;
        // Each node gets its own empty list, so addChild only changes this node.
        children = new Vector();
    }

    void addChild(String s) {
        children.addElement(s);
    }

    private static String decode(String s) {
        char ac[] = s.toCharArray();
        int i = 0;
        for (int j = ac.length; i < j; i++)
            ac[i] ^= i % 5 != 0 ? (i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'P' : '\020' : 21 : 40) : 94;

        return new String(ac);
    }
}
