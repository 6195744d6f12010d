/*
 * Keeps the chat's user roster as a doubly linked list of MenuEntry nodes ordered by sortKey, with
 * a Hashtable from name to the same node for direct lookup. parseEntries decodes packed user
 * records and inserts them through insertEntry; removeEntries and removeEntry unlink them. Both
 * paths may post join or leave notices to the controller. parseHeader prints a user's info header,
 * or fills in values that parseEntries asked the server for through the pending list. A background
 * thread started by start and ended by stop keeps downloading an image for the view until the room
 * mode or a cleared thread field ends the loop.
 */
package chat.ui;

import app.client.Entry;
import app.client.TextUtils;
import java.awt.Image;
import java.util.Hashtable;
import java.util.Vector;
import unnamed.INTChat;

/*
 *  Roster manages the sorted, linked list of users.
 *
 *  A user info header carries three packed numbers at offsets 0, 4 and 8,
 *  followed by the user name from offset 12 on.
 */
class Roster implements Runnable
{
    AppHost app;
    Deck controller;
    UserList view;
    /**
     * Head and tail of the ordered list; every mutation must keep these, the prev/next links and
     * the entries table in step.
     */
    MenuEntry first;
    MenuEntry last;
    Hashtable entries;
    MenuEntry selected;
    /**
     * Names for which parseEntries sent a header request; parseHeader treats a header for one of
     * these as the reply rather than something to print.
     */
    Vector pending;
    
    // Protocol tag strings (\1\t / \1\n prefixed commands)
    static final String tagAdd = (new StringBuffer()).append("").append('\001').append('\t').append(decode("")).toString();
    static final String tagRemove = (new StringBuffer()).append("").append('\001').append('\t').append(decode("")).toString();
    static final String tagUpdate = (new StringBuffer()).append("").append('\001').append('\n').append(decode("")).toString();
    static final String tagReset = (new StringBuffer()).append("").append('\001').append('\n').append(decode("")).toString();
    
    int counter;
    Thread thread;
    /**
     * Delay between image downloads in run.
     */
    int pauseMillis;
    String imageBase;
    Image image;
    boolean truncated;
    /**
     * Countdown decremented by tick and set to 1800 by startTimer; while it is zero or above,
     * parseEntries only announces entries that lack one of their two values.
     */
    int timer;
    /**
     * Once the roster holds this many entries, join and leave notices are suppressed unless the
     * controller level is 3 or more.
     */
    final static int MAX_ENTRIES = 300;
    /**
     * Number of entries whose hasArrow is set; insertEntry, removeEntry and updateFlags adjust it
     * only when that flag actually changes.
     */
    int activeCount;
    int totalCount;
    /**
     * Packed per-entry values that the next parseEntries call consumes and then discards.
     */
    String pendingData;
    
    public Roster(AppHost appHost, Deck controller)
    {
        counter = 0;
        pauseMillis = 30000;
        truncated = false;
        timer = -1;
        activeCount = 0;
        totalCount = 0;
        entries = new Hashtable();
        this.controller = controller;
        this.app = appHost;
        this.pending = new Vector();
    }
    
    public void tick()
    {
        // Stops at -1, so a negative timer means it has run out.
        if(timer >= 0)
            timer--;
    }
    
    int getHeight()
    {
        if(view != null)
            return view.height;
        else
            return 0;
    }
    
    synchronized void reset()
    {
        first = last = null;
        selected = null;
        thread = null;
        image = null;
        activeCount = 0;
        pending.removeAllElements();
        entries.clear();
        refreshView();
    }
    
    void setItemFlag(String s, boolean flag)
    {
        MenuEntry menuentry = findEntry(s);
        if(menuentry != null && menuentry.bold != flag)
        {
            menuentry.bold = flag;
            repaintView();
        }
    }
    
    // 137: a user's away mark; for the user's own nick it also sets or ends the away state and its keep-alive
    void setAway(String s, boolean flag)
    {
        // For the user's own nick the flag also reaches the connection and settings, even when the
        // nick has no roster entry.
        setItemFlag(s, flag);
        if(s.equals(app.nick))
        {
            app.connection.setRefreshPending(flag);
            app.settings.away = flag;
        }
    }
    
    /**
     * A hidden entry in the view wins; otherwise the roster entry's disabled flag decides, and
     * unknown names are not ignored.
     */
    boolean isIgnored(String s)
    {
        if(view == null)
            return false;
        Entry entry = view.findEntry(s, false);
        if(entry != null && ((MenuBuilder) entry).hidden)
            return true;
        MenuEntry menuentry = findEntry(s);
        if(menuentry != null)
            return menuentry.disabled;
        else
            return false;
    }
    
    void setPendingData(String s)
    {
        pendingData = s;
    }
    
    /**
     * Counts steps from the start of either the selectable chain or the full list until a node
     * with the same sortKey is met. For example, with keys 1, 4, 4 and a target of key 4, it
     * returns 1. When there is no match it returns 0.
     */
    int indexOf(MenuEntry menuentry, boolean flag)
    {
        int i = 0;
        MenuEntry menuentry1 = firstEntry(flag);
        if(flag)
        {
            for(; menuentry1 != null; menuentry1 = menuentry1.findSelectable(true))
            {
                if(menuentry.sortKey == menuentry1.sortKey)
                    return i;
                i++;
            }
            
        }
        for(; menuentry1 != null; menuentry1 = menuentry1.next)
        {
            if(menuentry.sortKey == menuentry1.sortKey)
                return i;
            i++;
        }
        
        return menuentry1 == null ? 0 : i;
    }
    
    MenuEntry findEntry(String s)
    {
        return (MenuEntry)entries.get(s);
    }
    
    /**
     * With flag set, returns the last entry whose hasArrow is set, or null; otherwise walks to the
     * tail.
     */
    MenuEntry findActive(boolean flag)
    {
        MenuEntry menuentry = first;
        MenuEntry menuentry1 = null;
        if(flag)
        {
            for(; menuentry != null; menuentry = menuentry.next)
                if(menuentry.hasArrow)
                    menuentry1 = menuentry;
            
            return menuentry1;
        }
        // Reads first.next directly, so this branch needs a non-empty list.
        for(; menuentry.next != null; menuentry = menuentry.next);
        return menuentry;
    }
    
    void startTimer()
    {
        timer = 1800;
    }
    
    void setIcon(String s, int i)
    {
        MenuEntry menuentry = (MenuEntry)entries.get(s);
        // An entry with a checkmark accepts only icon 0, and any other entry accepts any index
        // below Theme.icons.length. An unchanged index causes no repaint.
        if(menuentry != null && menuentry.iconIndex != i && (menuentry.hasCheckmark && i == 0 || !menuentry.hasCheckmark && i < Theme.icons.length))
        {
            menuentry.iconIndex = i;
            repaintView();
        }
    }
    
    void setRating(String s, int i)
    {
        MenuEntry menuentry = (MenuEntry)entries.get(s);
        if(menuentry != null)
        {
            menuentry.kind = i;
            repaintView();
        }
        // The level update for the own nick happens even when the nick is not in the roster.
        if(s.equals(app.nick))
            controller.setLevel(i);
    }
    
    int getRating(String s)
    {
        MenuEntry menuentry = (MenuEntry)entries.get(s);
        if(menuentry != null)
            return menuentry.kind;
        else
            return -1;
    }
    
    /**
     * Unlinks the named node and drops it from the table. It returns the node, or null for an
     * empty or unknown name.
     */
    synchronized MenuEntry removeEntry(String s, boolean flag)
    {
        if(s != null && s.length() != 0)
        {
            MenuEntry menuentry = findEntry(s);
            if(menuentry != null)
            {
                // Moves the tail back before prev is cleared below.
                if(menuentry == last)
                    last = menuentry.prev;
                if(menuentry.prev == null)
                {
                    first = menuentry.next;
                    if(first != null)
                        first.prev = null;
                } else
                {
                    menuentry.prev.next = menuentry.next;
                    if(menuentry.next != null)
                        menuentry.next.prev = menuentry.prev;
                }
                menuentry.next = null;
                menuentry.prev = null;
                entries.remove(s);
                // A leave notice is posted only when flag is set, the room mode is -1, and the
                // roster is small or the level is 3 or more. From level 3, the notice includes
                // both stored values when neither is zero.
                if(flag && (entries.size() < MAX_ENTRIES || controller.level >= 3) && controller.roomMode == -1)
                    if(controller.level >= 3 && menuentry.index != 0 && menuentry.depth != 0)
                        controller.addMessage(-1, null, (new StringBuffer()).append(tagRemove).append(s).append(decode("")).append('\t').append('\001').append(" ").append(TextUtils.formatIpv4(menuentry.index)).append(" ").append('\t').append('\002').append(decode("")).append('\t').append('\001').append(" ").append(TextUtils.formatIpv4(menuentry.depth)).append(" ").append('\t').append('\002').toString());
                    else
                        controller.addMessage(-1, null, (new StringBuffer()).append(tagRemove).append(s).toString());
                if(menuentry.equals(selected))
                    selected = null;
                // Keeps activeCount in step with the hasArrow entries that remain.
                if(menuentry.hasArrow)
                    activeCount--;
                // Cleared only after the unlink and the checks above, which still read its fields.
                menuentry.clear();
            }
            
            return menuentry;
        } else
        {
            return null;
        }
    }
    
    /**
     * Needs at least 14 characters. The name runs from offset 12 up to, but not including, the
     * final character, so a 20-character header yields the 7 characters at offsets 12 to 18.
     */
    void parseHeader(String s)
    {
        int i = s.length() - 1;
        if(i < 13)
            return;
        int j = TextUtils.readInt(s, 0, 4);
        int k = TextUtils.readInt(s, 4, 4);
        int l = TextUtils.readInt(s, 8, 4);
        String s1 = TextUtils.mapLetters(s.substring(12, i));
        MenuEntry menuentry = (MenuEntry)entries.get(s1);
        // A reply to a request from parseEntries: values are filled in and announced only if both
        // are still zero, and nothing is printed.
        if(pending.contains(s1))
        {
            pending.removeElement(s1);
            if(menuentry != null && menuentry.depth == 0 && menuentry.index == 0)
            {
                menuentry.depth = k;
                menuentry.index = j;
                controller.addMessage(-1, null, (new StringBuffer()).append(tagAdd).append(s1).append(decode("")).append('\t').append('\001').append(" ").append(TextUtils.formatIpv4(menuentry.index)).append(" ").append('\t').append('\002').append(decode("")).append('\t').append('\001').append(" ").append(TextUtils.formatIpv4(menuentry.depth)).append(" ").append('\t').append('\002').toString());
            }
            return;
        }
        // A plain header overwrites the stored values of a known entry before the text is built.
        if(menuentry != null)
        {
            menuentry.index = j;
            menuentry.depth = k;
        }
        String s2 = TextUtils.formatIpv4(j);
        // The third number is split into hours, minutes and seconds; for example 3725 gives 1, 2
        // and 5.
        String s3 = (new StringBuffer()).append(s1).append(decode("")).append('\t').append('\001').append(" ").append(s2).append(" ").append('\t').append('\002').append(decode("")).append(app.chatApplet.getHTMLPage((new StringBuffer()).append(decode("")).append(s2).toString(), INTChat.ADDR_BASE_CODE)).append(decode("")).append('\t').append('\001').append(" ").append(TextUtils.formatIpv4(k)).append(" ").append('\t').append('\002').append(decode("")).append(l / 3600).append(decode("")).append(l % 3600 / 60).append(decode("")).append(l % 60).append(decode("")).toString();
        // The own nick at level 3 or more also gets the applet info appended.
        if(s1.equals(app.nick) && controller.level >= 3)
            s3 = (new StringBuffer()).append(s3).append(decode("")).append(app.chatApplet.getAppletInfo()).append(decode("")).toString();
        if(menuentry != null)
            s3 = (new StringBuffer()).append(s3).append(decode("")).append(MenuEntry.shortLabels[menuentry.kind]).toString();
        app.print(s3, false);
    }
    
    /**
     * With selectableOnly set, skips to the first entry whose hasArrow is set, which may be null.
     */
    MenuEntry firstEntry(boolean selectableOnly)
    {
        if(!selectableOnly)
            return first;
        MenuEntry menuentry;
        for(menuentry = first; menuentry != null && !menuentry.hasArrow;)
            menuentry = menuentry.next;
        return menuentry;
    }
    
    public void submitSelected(String s)
    {
        if(selected == null)
        {
            return;
        } else
        {
            // The recipient has to be set before sendMessage, which sends to the selected entry's
            // label.
            controller.recipient = selected.label;
            controller.sendMessage(s);
            return;
        }
    }
    
    /**
     * Advances i steps from the chosen start, so seek(0, flag) equals firstEntry(flag), and it
     * returns null once it runs past the end.
     */
    MenuEntry seek(int i, boolean flag)
    {
        int j = 0;
        MenuEntry menuentry = firstEntry(flag);
        if(flag)
        {
            for(; j++ < i && menuentry != null; menuentry = menuentry.findSelectable(true));
            return menuentry;
        }
        for(; j++ < i && menuentry != null; menuentry = menuentry.next);
        
        return menuentry;
    }
    
    void repaintView()
    {
        if(view != null)
            view.repaint();
    }
    
    void setCountFromText(String s)
    {
        int i = TextUtils.readInt(s);
        // Only counts from 0 to 9999 are kept, plus one when a room mode is active; notifyCount(0)
        // runs even when the value is rejected.
        if(i > -1 && i < 10000)
        {
            if(controller.roomMode != -1)
                i++;
            totalCount = i;
        }
        notifyCount(0);
    }
    
    /**
     * flag sets hasArrow and flag1 sets expandable. Each change is applied only when it differs
     * from the current state.
     */
    synchronized void updateFlags(String s, boolean flag, boolean flag1)
    {
        MenuEntry menuentry = findEntry(s);
        if(menuentry != null)
        {
            if(menuentry.hasArrow != flag)
            {
                menuentry.hasArrow = flag;
                activeCount += flag ? 1 : -1;
            }
            if(menuentry.expandable != flag1)
            {
                menuentry.expandable = flag1;
                // A change in expandable refreshes the user's open tab, or, when there is none and
                // the flag is now set, updates the member panel header.
                Deck controller1 = app.findTab(s, -1, 1);
                if(controller1 != null)
                    controller1.refresh();
                else if(flag1)
                    app.memberPanel.setHeaderText(s);
            }
            if(view != null && selected != null && selected.label.equals(s))
                app.listSwitcher.select(0);
            repaintView();
        }
    }
    
    /**
     * s holds names that each end in a NUL character, with an optional leading \001 that is
     * stripped. Every name needs its NUL, because the substring end comes from indexOf.
     */
    void removeEntries(String s, boolean flag)
    {
        int i = 0;
        int j = 0;
        int k = getHeight();
        while(i < s.length())
        {
            int l = s.indexOf(0, i);
            MenuEntry menuentry;
            if(s.charAt(i) == '\001')
                menuentry = removeEntry(s.substring(i + 1, l), flag);
            else
                menuentry = removeEntry(s.substring(i, l), flag);
            // Each removed entry whose sortKey lies below the view height adds -1 to the scroll
            // adjustment passed to notifyCount.
            if(menuentry != null && menuentry.sortKey < k)
                j--;
            i = l + 1;
        }
        
        notifyCount(j);
    }
    
    MenuEntry addEntry(String s, int i, int j)
    {
        return insertEntry(s, i, j, false, false, false, false, true);
    }
    
    /**
     * A name already present only refreshes the controller level for the own nick and returns the
     * existing node, so duplicates never enter the list.
     */
    synchronized MenuEntry insertEntry(String s, int i, int j, boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4)
    {
        MenuEntry menuentry;
        if((menuentry = findEntry(s)) != null)
        {
            if(s.equals(app.nick))
                controller.setLevel(j);
            return menuentry;
        }
        menuentry = new MenuEntry(s, i, j, flag, flag1, flag2, flag3, flag4);
        if(flag3)
            activeCount++;
        if(s.equals(app.nick))
        {
            controller.setLevel(j);
            menuentry.ownNick = true;
        }
        if(first == null)
        {
            first = menuentry;
            last = menuentry;
        } else
        {
            MenuEntry menuentry1;
            // In rosters of 3000 or more, entries of kind below 3 start scanning from the tail, so
            // they land just before or after it rather than in full order.
            if(entries.size() < 3000 || menuentry.kind >= 3)
                menuentry1 = first;
            else
                menuentry1 = last;
            // The scan moves past nodes with a smaller sortKey, or an equal one whose label
            // compareKeys ranks above s. For example, a new key 2 in keys 1, 2, 3 passes 1 and
            // stops at 3 or at the 2, depending on the labels.
            for(; menuentry.sortKey >= menuentry1.sortKey && (menuentry.sortKey != menuentry1.sortKey || TextUtils.compareKeys(menuentry1.label, s) > 0); menuentry1 = menuentry1.next)
                if(menuentry1.next == null)
                {
                    // Reaching the tail appends the node there and ends the method early, so it
                    // must also be registered in the table here.
                    menuentry1.next = menuentry;
                    menuentry.prev = menuentry1;
                    entries.put(s, menuentry);
                    last = menuentry;
                    return menuentry;
                }
            
            // Splices the new node in before the node where the scan stopped; with no predecessor
            // it becomes the new head.
            menuentry.next = menuentry1;
            menuentry.prev = menuentry1.prev;
            if(menuentry1.prev != null)
            {
                menuentry1.prev.next = menuentry;
            } else
            {
                first = menuentry;
            }
            menuentry1.prev = menuentry;
        }
        entries.put(s, menuentry);
        return menuentry;
    }
    
    void refreshView()
    {
        if(view != null)
            view.resetScroll();
    }
    
    void notifyCount(int i)
    {
        if(view != null)
            view.scrollRows(i);
    }
    
    /**
     * Repeats download, repaint and sleep until the room mode is -1 or 2 or stop clears thread.
     * Whether the theme is reapplied is decided once, from whether an image was present at entry.
     */
    public void run()
    {
        boolean flag;
        flag = image == null;
        do
        {
            if(controller.roomMode == -1 || controller.roomMode == 2 || thread == null)
            {
                thread = null;
                break;
            }
            // The URL suffix is the applet's header timestamp when it is positive; otherwise it is
            // the current time plus the nick.
            if(app.chatApplet.headerTimestamp > 0L)
                image = app.chatApplet.downloadImage((new StringBuffer()).append(imageBase).append("").append(app.chatApplet.headerTimestamp).toString(), true, true);
            else
                image = app.chatApplet.downloadImage((new StringBuffer()).append(imageBase).append("").append(System.currentTimeMillis()).append(app.nick).toString(), true, true);
            if(flag)
                app.applyTheme();
            repaintView();
            try
            {
                Thread.sleep(pauseMillis);
            }
            catch(Exception exception) { }
        } while(true);
        image = null;
    }
    
    int getCount(boolean flag, boolean flag1)
    {
        // Only channel 155, when flag1 is set, reports the server-given total instead of the table
        // size.
        if(controller.channelId == 155 && flag1)
        {
            if(flag)
                return activeCount;
            else
                return totalCount;
        }
        if(flag)
            return activeCount;
        else
            return entries.size();
    }
    
    int size()
    {
        if(controller.channelId == 155)
            return totalCount;
        else
            return entries.size();
    }
    
    /**
     * Each record starts with a flag byte, whose low 6 bits, 0x80 and 0x40 become entry fields,
     * and a second byte, whose low 4 bits give the level and whose 0x20 and 0x10 bits set the last
     * two flags. The name follows and ends in a NUL. A name that starts with \001 sets flag1 for
     * that record and every later one.
     */
    void parseEntries(String s, boolean flag, boolean flag1)
    {
        int j = 0;
        int k = getHeight();
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        // stays true while pendingData still supplies values for each entry
        boolean flag2 = true;
        if(s.length() > 30)
            truncated = true;
        repaintView();
        while(l < s.length() - 3)
        {
            // Each record reads a 4-wide value and, if the next 1-wide field reads 255, a second
            // 4-wide value; otherwise both values are the same. For example, a value without the
            // marker uses 4 characters, and one with it uses 9.
            if(pendingData != null)
            {
                if(k1 + 4 < pendingData.length())
                {
                    i1 = TextUtils.readInt(pendingData, k1, 4);
                    k1 += 4;
                    if(TextUtils.readInt(pendingData, k1, 1) == 255)
                    {
                        j1 = TextUtils.readInt(pendingData, k1 + 1, 4);
                        k1 += 5;
                    } else
                    {
                        j1 = i1;
                    }
                } else
                {
                    // Once the data runs out, later records reuse the last values read, and the
                    // loop after the parse then zeroes them on every entry.
                    flag2 = false;
                }
            } else
            {
                i1 = 0;
                j1 = 0;
            }
            int i2 = s.indexOf(0, l + 2);
            if(i2 < 0)
                break;
            String name;
            if(!flag1 && s.charAt(l + 2) == '\001')
            {
                name = TextUtils.mapLetters(s.substring(l + 3, i2));
                flag1 = true;
            } else
            {
                name = TextUtils.mapLetters(s.substring(l + 2, i2));
            }
            // Only names of 1 to 17 characters are inserted; a record outside that range resumes
            // the scan at its NUL.
            if(i2 > l + 2 && i2 < l + 20)
            {
                int j2 = s.charAt(l) & 0xff;
                int k2 = j2 & 0x3f;
                int l2 = j2 & 0x80;
                int i3 = j2 & 0x40;
                char c = s.charAt(l + 1);
                // Bit 0x10 counts only when 0x20 is clear, so the two last flags never both come
                // from the same byte.
                boolean flag4 = (c & 0x20) != 0;
                int j3 = c & 0xf;
                MenuEntry menuentry = insertEntry(name, k2, j3, l2 != 0, flag1, i3 == 64, !flag4 && (c & 0x10) != 0, flag4);
                menuentry.depth = j1;
                menuentry.index = i1;
                // Levels 3 and 4 request the user's header, whose reply parseHeader turns into the
                // notice; other levels post the join notice at once.
                if(flag && (entries.size() < MAX_ENTRIES || controller.level >= 3) && (timer < 0 || j1 == 0 || i1 == 0) && controller.roomMode == -1)
                {
                    if(controller.level >= 3 && controller.level < 5)
                    {
                        pending.addElement(name);
                        controller.session.send('\006', (new StringBuffer()).append(TextUtils.toAscii(name)).append('\0').toString());
                    } else
                    {
                        controller.addMessage(-1, null, (new StringBuffer()).append(tagAdd).append(name).toString());
                    }
                }
                if(menuentry.sortKey < k)
                    j++;
                l = i2 + 1;
            } else if(i2 > 0)
            {
                l = i2;
            }
        }
        // Cleared so that the next call does not reuse the same values.
        pendingData = null;
        if(!flag2)
        {
            for(MenuEntry menuentry1 = first; menuentry1 != null;)
            {
                menuentry1.index = 0;
                menuentry1.depth = 0;
                menuentry1 = menuentry1.next;
            }
        }
        
        truncated = false;
        notifyCount(j);
    }
    
    /**
     * Starts no second thread, and starts none when the applet parameter is missing or empty.
     */
    void start()
    {
        if(thread != null)
            return;
        image = null;
        imageBase = app.chatApplet.getParameter(decode(""));
        if(imageBase != null && imageBase.length() > 0)
        {
            thread = new Thread(this, decode(""));
            thread.start();
        }
    }
    
    void stop()
    {
        // interrupt only cuts short the sleep; clearing thread is what makes run leave its loop.
        if(thread != null)
            try
            {
                thread.interrupt();
            }
            catch(Exception exception) { }
        thread = null;
        image = null;
        app.applyTheme();
    }
    
    /**
     * XORs each character with one of five keys chosen by its position modulo 5, so applying it
     * twice gives back the input.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for(int i = 0; i < length; i++)
        {
            char c = chars[i];
            int key;
            switch(i % 5)
            {
            case 0:
                key = 63;
                break;

            case 1:
                key = 112;
                break;

            case 2:
                key = 21;
                break;

            case 3:
                key = 21;
                break;

            default:
                key = 29;
                break;
            }
            chars[i] = (char)(c ^ key);
        }
        return new String(chars);
    }

}
