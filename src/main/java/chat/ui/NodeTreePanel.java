/*
 * Builds a selectable tree of labeled entries under fixed root groups and keeps per-entry counts,
 * with each group showing the sum of its children's counts. loadInto sets flags and focusId, then
 * hands the text to the inherited parser, which calls parseNode once per line. parseNode and
 * addEntry register entries in nodesById, and findById, loadValues and setCount read it back by
 * id. Copies made by duplicate live under roots[0], each linked to its source through the copy
 * field; serialize packs their ids. A background thread started by refreshIfDue fetches a packed
 * value list and applies it through loadValues.
 */
package chat.ui;

import app.client.Entry;
import app.client.TextUtils;
import app.client.TreePanel;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import unnamed.INTChat;

class NodeTreePanel extends TreePanel implements ActionListener, Runnable {

   AppHost app;
   PopupMenu menu;
   MenuItem addItem, editItem, unlinkItem, linkItem;
   MenuItem renameItem;
   MenuItem viewItem;
   MenuItem deleteItem;

   ListEntry[] roots;
   final String[] rootNames = { decode(""), decode(""), 
decode("") };

   /**
    * Maps an Integer id to its ListEntry; only leaves from parseNode and entries from addEntry are
    * put here.
    */
   Hashtable nodesById;
   long lastRefresh = 0;
   ListEntry selected;
   /**
    * nextTempId is pre-decremented in addEntry, so the first added entry gets id -6 and the next
    * gets -7.
    */
   int focusId = -1, flags, nextTempId = -5;

   public NodeTreePanel(AppHost client) {
      app = client;
      nodesById = new Hashtable();
      buildMenus();
   }

   private void buildMenus() {
      setBackground(Color.white);

      menu = new PopupMenu();
      menu.add(editItem = new MenuItem(decode("")));
      menu.add(addItem = new MenuItem(decode("")));
      menu.addSeparator();
      menu.add(unlinkItem = new MenuItem(decode("")));
      menu.add(linkItem = new MenuItem(decode("")));

      renameItem = new MenuItem(decode(""));
      viewItem = new MenuItem(decode(""));
      deleteItem = new MenuItem(decode(""));

      add(menu);
      menu.addActionListener(this);

      roots = new ListEntry[3];
      int i = 0;
      do {
         // The loop stops at i == 2, so only the first two roots are created and added at the top
         // level.
         addEntry(roots[i] = new ListEntry(rootNames[i], true, 1), null);
      } while (++i < 2);
      roots[0].expanded = true;
   }

   /**
    * flags and focusId must be set before parsing because parseNode reads both of them. A parse
    * failure is printed, and the root's totals are still recomputed.
    */
   void loadInto(String data, int selectedId, int which) {
      flags = which;
      if (selectedId >= 0)
         focusId = selectedId;
      try {
         parseInto(data, roots[which]);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      totalCount(roots[which]);
   }

   synchronized void loadValues(String packed) {
      if (packed == null)
         return;
      // packed has the form "offset id|count|id|count...". For example, "7 12|3" applies count 3
      // with offset 7 to entry 12. If there is no space or no number before it, the offset becomes
      // 0.
      int entryId = 0, countVal = 0;
      int spaceIdx = packed.indexOf(' ');
      int offset;
      try {
         offset = Integer.parseInt(packed.substring(0, spaceIdx));
      } catch (Exception ex) {
         offset = 0;
      }
      String[] tokens = TextUtils.splitOn(packed.substring(spaceIdx + 1), 
'|');
      int i = 0;
      do {
         try {
            entryId = Integer.parseInt(tokens[i]);
         } catch (Exception ex) {
            // continue jumps to the loop test, which adds 2, so a pair with a non-numeric field is
            // skipped when Theme.controlFlag is zero.
            if (Theme.controlFlag == 0) continue;
         }
         try {
            countVal = Integer.parseInt(tokens[i + 1]);
         } catch (Exception ex) {
            if (Theme.controlFlag == 0) continue;
         }
         // Entries that already have an open tab from app.findTab are left unchanged.
         if (app.findTab(null, entryId, 0) == null) {
            ListEntry e = (ListEntry) nodesById.get(new Integer(entryId));
            if (e != null)
               e.applyValue(countVal, offset);
         }
      } while ((i += 2) < tokens.length);
      totalCount(roots[0]);
      totalCount(roots[1]);
      repaint();
   }

   void refreshIfDue(long now) {
      // For example, with lastRefresh 0, a now of 200000 starts a thread and stores 200000, so the
      // next start needs a now above 380000.
      if (now - lastRefresh > 180000) {
         lastRefresh = now;
         new Thread(this, decode("")).start();
      }
   }

   public void run() {
      loadValues(app.chatApplet.getHTMLPage(decode(""), INTChat.ADDR_BASE_EXTRA));
   }

   synchronized void setCount(int id, int count, long now) {
      if (count < 0)
         return;
      ListEntry e = findById(id);
      // Parents are only updated when applyValue reports a change.
      if (e != null && e.applyValue(count, now)) {
         // An entry that has a copy under roots[0] also changes that root's sums, so they are
         // recomputed.
         if (e.copy != null)
            totalCount(roots[0]);
         // propagate the new sums up to the root
         while (e.parent != null) {
            e = (ListEntry) e.parent;
            // Each ancestor's value is rebuilt from the current counts of its direct children,
            // walking up one level per pass.
            int sum = 0;
            for (int i = 0; i < e.children.size(); i++)
               sum += ((ListEntry) e.children.elementAt(i)).count;
            e.applyValue(sum, now);
         }
         repaint();
      }
   }

   public void paint(Graphics g) {
      Graphics gg = bufferGraphics(width, height, true);
      gg.setFont(Theme.fonts[3]);
      gg.setColor(Color.white);
      gg.fillRect(2, 2, width - 4, height - 4);
      drawRows(gg, 10, -slider.getValue());
      TextUtils.drawBevel(gg, 0, 0, width, height, false);
      g.drawImage(bufferImage(), 0, 0, null);
      g.dispose();
   }

   public void drawEntry(Graphics g, Entry entry, boolean focused, int depth, int 
y) {
      int flag = Theme.controlFlag;
      ListEntry e = (ListEntry) entry;
      // Children of currentId get a different font; when Theme.controlFlag is nonzero they use the
      // same font as other entries.
      if (e.parent == currentId) {
         g.setFont(TextUtils.getFont(0, 1, 0));
         if (flag != 0)
            g.setFont(TextUtils.getFont(0, 0, 0));
      } else {
         g.setFont(TextUtils.getFont(0, 0, 0));
      }
      if (e.isGroup) {
         g.setColor(Theme.palette[14]);
         if (flag != 0)
            g.setColor(Theme.palette[13]);
      } else {
         g.setColor(Theme.palette[13]);
      }
      // The label and the count are joined into one string.
      g.drawString(e.label + decode("") + e.count + "", depth, y);
      if (focused) {
         g.setColor(Theme.palette[15]);
         g.drawRoundRect(depth - 4, y + 6 - 18, width - depth - 20, 16, 5, 5);
      }
   }

   public void selectEntry(Entry entry) {
      // The switcher is selected both before and after the inherited selection.
      app.listSwitcher.select(1);
      super.selectEntry(entry);
      app.listSwitcher.select(1);
   }

   public void mouseClicked(MouseEvent event) {
      super.mouseClicked(event);
   }

   public void mousePressed(MouseEvent event) {
      // The y coordinate is shifted up by the header offset plus 2 before hit-testing, so it is
      // measured in row coordinates.
      selectAt(event.getX(), event.getY() - getHeaderOffset() - 2);
      selected = (ListEntry) getSelected();
      // A modifiers value of 4 is the right mouse button in AWT. On Linux, any press on a leaf
      // opens the menu.
      if (selected != null && !selected.isGroup && (event.getModifiers() == 4 || 
TextUtils.isLinux))
         showContextMenu(event.getX(), event.getY());
      repaint();
   }

   public void showContextMenu(int x, int y) {
      // Adding is allowed only while app.countTabs(0) is below 10.
      addItem.setEnabled(app.countTabs(0) < 10 && !selected.isGroup);
      editItem.setEnabled(!selected.isGroup);
      unlinkItem.setEnabled(selected.kind != 0 && !selected.isGroup);
      linkItem.setEnabled(selected.kind == 0);
      Deck dl = app.findTab(null, selected.id, 0);
      // View needs an open tab for the entry whose level is at least 4.
      viewItem.setEnabled(!selected.isGroup && dl != null && dl.level >= 4);
      menu.show(this, x, y);
   }

   public void actionPerformed(ActionEvent ev) {
      selected = (ListEntry) getSelected();
      handleCommand(ev.getActionCommand());
      repaint();
   }

   void handleCommand(String cmd) {
      int flag = Theme.controlFlag;

      // When Theme.controlFlag is zero, the first matching command returns, so only one branch
      // runs.
      if (cmd.equals(decode(""))) {
         commitChange(true);
         if (flag == 0) return;
      }
      if (cmd.equals(decode("")) || cmd.equals(decode(""))) {
         commitChange(false);
         if (flag == 0) return;
      }
      if (cmd.equals(decode(""))) {
         if (duplicate(selected))
            app.settings.save();
         if (flag == 0) return;
      }
      if (cmd.equals(decode(""))) {
         removeNode(selected);
         app.settings.save();
         if (flag == 0) return;
      }
      if (cmd.equals(decode("")) && app.findTab(null, selected.id, 0) != 
null) {

      }
   }

   public void onEntryClick(Entry entry) {
      selected = (ListEntry) getSelected();
      selectEntry(selected);
   }

   void commitChange(boolean rename) {
      app.switchTo(selected.label, selected.id, selected.port, rename);
   }

   int countOf(int id) {
      ListEntry e = findById(id);
      if (e != null)
         return e.count;
      return 0;
   }

   void clearChildren() {
      int n = roots[0].children.size();
      int i;
      for (i = 0; i < n; i++)
         removeNode((ListEntry) roots[0].children.firstElement());
   }

   void removeNode(ListEntry entry) {
      removeChild(entry);
      // The entry stored under this id in nodesById loses its link to the removed copy.
      ListEntry match = findById(entry.id);
      if (match != null)
         match.copy = null;
      totalCount(roots[0]);
   }

   // recomputes the counts of groups from their children
   private int totalCount(ListEntry e) {
      // Sums are taken recursively over leaves, so a group holding leaves with counts 3 and 4 gets
      // 7. The group's own lastValue is passed back as the second argument.
      if (e.isGroup) {
         int sum = 0;
         for (int i = 0; i < e.children.size(); i++)
            sum += totalCount((ListEntry) e.children.elementAt(i));

         e.applyValue(sum, e.lastValue);
         return sum;
      } else {
         return e.count;
      }
   }

   void duplicateById(int id) {
      ListEntry e = findById(id);
      if (e != null)
         duplicate(e);
   }

   /**
    * The parameter shadows the selected field. A copy is refused if roots[0] already has a child
    * with the same label, or if roots[0] already has 15 children.
    */
   boolean duplicate(ListEntry selected) {
      if (super.findChild(selected.label, roots[0], false) != null)
         return false;
      if (roots[0].children.size() >= 15) {
         app.print(decode(""), true);
         return false;
      }
      ListEntry e = new ListEntry(selected.label, false, 0);
      e.count = selected.count;
      e.port = selected.port;
      e.id = selected.id;
      // This link lets removeNode and setCount find the copy from the source entry.
      selected.copy = e;
      addEntry(e, roots[0]);
      totalCount(roots[0]);
      return true;
   }

   String serialize() {
      String out = "";
      // The ids of the entries under roots[0] are packed in child order.
      for (int i = 0; i < roots[0].children.size(); i++)
         out += TextUtils.packInt(((ListEntry) roots[0].children.elementAt(i)).id);
      return out;
   }

   ListEntry findById(int id) {
      return (ListEntry) nodesById.get(new Integer(id));
   }

   ListEntry findByName(String name) {
      return (ListEntry) findEntry(name, false);
   }

   ListEntry addEntry(String name, int port) {
      ListEntry child = new ListEntry(name, false, 0, --nextTempId, port);
      addEntry(child, roots[0]);
      nodesById.put(new Integer(child.id), child);
      return child;
   }

   public Entry parseNode(String line, boolean isCategory) {
      String[] fields = TextUtils.splitOn(line, '|');
      ListEntry entry;
      // Only a non-category line with exactly four fields (label|id|count|port) becomes a full
      // leaf. Other lines keep the label and, if a second field is present, the id, and they are
      // not put into nodesById.
      if (isCategory || fields.length != 4) {
         entry = new ListEntry(fields[0], isCategory, flags);
         if (fields.length > 1)
            entry.id = Integer.parseInt(fields[1]);
         return entry;
      }
      entry = new ListEntry(fields[0], isCategory, flags);
      // The first leaf parsed becomes selected, unless a later leaf's id matches focusId and
      // replaces it.
      if (selected == null)
         selected = entry;
      entry.id = Integer.parseInt(fields[1]);
      entry.count = Integer.parseInt(fields[2]);
      entry.port = Integer.parseInt(fields[3]);
      if (entry.id == focusId) {
         entry.selected = true;
         selected = entry;
      }
      nodesById.put(new Integer(entry.id), entry);
      return entry;
   }

   void refreshSettings() {
      palette = Theme.palette;
      repaint();
   }

   // XOR-decodes an obfuscated string literal
   private static String decode(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      for (int i = 0; i < length; i++) {
         int key;
         // The key cycles through five values by character position, so applying decode twice
         // returns the input.
         switch (i % 5) {
            case 0:
               key = 122;
               break;
            case 1:
               key = 49;
               break;
            case 2:
               key = 114;
               break;
            case 3:
               key = 6;
               break;
            default:
               key = 51;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars);
   }
}
