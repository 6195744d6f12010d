/*
 * Builds a nine-entry AWT popup menu and holds per-row display state for list entries.
 * createMenuItems runs first and returns the item array that updateItemStates and rebuildSubmenu
 * later use by fixed positions, with the submenu at MENU_INDEX.
 */
package chat.ui;

import app.client.Entry;
import app.client.TextUtils;
import java.awt.CheckboxMenuItem;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Vector;

class MenuBuilder extends Entry
{

    public MenuBuilder(int i, String s)
    {
        super(s, false);
        online = false;
        kind = 0;
        label = "";
        index = 0;
        level = 0;
        checked = false;
        hidden = false;
        visible = true;
        rowCount = 0;
        kind = i;
    }

    /**
     * Same defaults as the one-argument form, then visible takes flag and hidden its opposite, so
     * the two stay inverse.
     */
    public MenuBuilder(int i, String s, boolean flag)
    {
        super(s, false);
        online = false;
        kind = 0;
        label = "";
        index = 0;
        level = 0;
        checked = false;
        hidden = false;
        visible = true;
        rowCount = 0;
        kind = i;
        visible = flag;
        hidden = !flag;
    }

    /**
     * Position 3 becomes a submenu; off Windows, position 2 becomes a checkbox that reports to
     * itemlistener, and on Windows it stays a plain item. Separators go before positions 2 and 5.
     */
    static MenuItem[] createMenuItems(PopupMenu popupmenu, ActionListener actionlistener, ItemListener itemlistener)
    {
        MenuItem amenuitem[] = new MenuItem[labels.length];
        for(int i = 0; i < amenuitem.length; i++)
        {
            if(i == MENU_INDEX)
                amenuitem[i] = new Menu(labels[i]);
            else
            if(!TextUtils.isWindows && i == 2)
            {
                amenuitem[i] = new CheckboxMenuItem(labels[i]);
                ((CheckboxMenuItem)amenuitem[i]).addItemListener(itemlistener);
            } else
            {
                amenuitem[i] = new MenuItem(labels[i]);
            }
            if(i == 2 || i == 5)
                popupmenu.addSeparator();
            popupmenu.add(amenuitem[i]);
        }

        amenuitem[MENU_INDEX].addActionListener(actionlistener);
        popupmenu.addActionListener(actionlistener);
        return amenuitem;
    }

    /**
     * flag disables items 0 to 3. Item 4 needs flag2 and flag4 both false, and item 5 needs i
     * above zero and flag3. Items 6 and 7 need only i above zero, so i = 0 disables items 5 to 7
     * whatever the flags. Item 8 is left alone.
     */
    static void updateItemStates(MenuItem amenuitem[], boolean flag, int i, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
        for(int j = 0; j < 4; j++)
            amenuitem[j].setEnabled(!flag);

        amenuitem[4].setEnabled(!flag2 && !flag4);
        amenuitem[5].setEnabled(i > 0 && flag3);
        amenuitem[6].setEnabled(i > 0);
        amenuitem[7].setEnabled(i > 0);
        // The cast holds because createMenuItems made item 2 a checkbox under the same platform
        // test.
        if(!TextUtils.isWindows)
            ((CheckboxMenuItem)amenuitem[2]).setState(flag1);
    }

    static void rebuildSubmenu(MenuItem amenuitem[], Vector vector)
    {
        rebuildSubmenu((Menu)amenuitem[MENU_INDEX], vector);
    }

    static void rebuildSubmenu(Menu menu, Vector vector)
    {
        for(int i = 0; i < menu.getItemCount(); i++)
            menu.remove(0);

        // Leaves the submenu empty before the two fixed items go in.
        menu.removeAll();
        menu.add(new MenuItem(decode("")));
        menu.add(new MenuItem(decode("")));
        // Each element must be an Entry or the cast throws; only entries with isGroup set add an
        // item, named by their label.
        for(int j = 0; j < vector.size(); j++)
        {
            Entry entry = (Entry)vector.elementAt(j);
            if(entry.isGroup)
                menu.add(new MenuItem(entry.label));
        }

    }

    static final int MENU_INDEX = 3;
    boolean online;
    int kind;
    String label;
    int index;
    int level;
    boolean checked;
    boolean hidden;
    boolean visible;
    int rowCount;
    String info = "";   // location text from the status record, shown in status lines
    int status;
    static final String labels[] = {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * XORs each character with one of five keys chosen by its position modulo 5.
     */
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        int i = 0;
        for(int j = ac.length; i < j; i++)
            ac[i] ^= i % 5 != 0 ? (i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 's' : 'b' : 11 : 77) : 35;

        return new String(ac);
    }
}
