/*
 * Represents one row of a chat list as a node in a doubly linked list, and also holds static
 * helpers for an AWT popup menu. Each entry computes a sort key from its kind and label when it is
 * constructed, draws itself with colours, font and icons that depend on its kind, and records the
 * top of its drawn row. getNext and getPrev can jump to the nearest entry that has an arrow. The
 * static side builds a fixed array of menu items from menuLabels, adds a prefix of them to a
 * PopupMenu with separators, and enables or checks them by mode. These methods share array
 * positions: index 5 is the submenu, and indices 3, 6 and 11 are the checkbox items.
 */
package chat.ui;

import app.client.TextUtils;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.Vector;

final class MenuEntry {
   String label;
   int depth;
   int index;
   int iconIndex;
   int kind;
   int x;
   /**
    * Packed ordering value from buildKey, with the kind rank in the top byte and label characters
    * below it.
    */
   int sortKey;
   /**
    * Set by draw to y - 4, the top edge of the focus outline, so the row's drawn position can be
    * read back afterwards.
    */
   int top;
   boolean disabled;
   boolean bold;
   boolean hasCheckmark;
   boolean special;
   boolean marked;
   boolean ownNick;
   boolean hasArrow;
   boolean expandable;
   static final int KIND_PLAIN = 0;
   static final int KIND_CHECKED = 1;
   static final int KIND_RADIO = 2;
   static final int KIND_ALERT = 3;
   static final int KIND_ERROR = 4;
   static final int KIND_WARNING = 5;
   static final int KIND_DISABLED = 7;
   static final int KIND_HEADER = 8;
   static final Color GRAY_TEXT;
   static final Color BLACK;
   static final Color BLUE;
   static final Color RED;
   static final Color ORANGE;
   static final Color GREEN;
   static final Color LIGHT_GRAY;
   static final String[] shortLabels;
   static final String[] menuLabels;
   static final int MAX_ITEMS = 5;
   static final int DEFAULT_INDEX = 0;
   /**
    * Neighbour links; findSelectable walks them and clear nulls them.
    */
   MenuEntry prev;
   MenuEntry next;

   /**
    * With skip true this goes to the next entry with an arrow, not just the next node.
    */
   MenuEntry getNext(boolean skip) {
      return skip ? this.findSelectable(true) : this.next;
   }

   /**
    * Assumes slot 5 holds the Menu that createMenuItems makes there; any other item type there
    * makes the cast throw ClassCastException.
    */
   static void collectItems(MenuItem[] menuItems, Vector entries) {
      Menu menu = (Menu)menuItems[5];
      MenuBuilder.rebuildSubmenu(menu, entries);
   }

   /**
    * special is stored only when kind is positive, so a plain entry is never drawn orange. The
    * icon index falls back to 0 when a checkmark is shown or the requested index is beyond
    * Theme.icons. The sort key is computed after kind and special are final, and label must be
    * non-null because buildKey reads its length.
    */
   public MenuEntry(String label, int iconIndex, int kind, boolean bold, boolean hasCheckmark, boolean special, boolean hasArrow, boolean expandable) {
      int controlFlag = Theme.controlFlag;
      this.depth = 0;
      this.index = 0;
      this.iconIndex = 0;
      this.kind = 0;
      this.x = 0;
      this.sortKey = 0;
      this.top = 0;
      this.disabled = false;
      this.bold = false;
      this.hasCheckmark = false;
      this.special = false;
      this.marked = false;
      this.ownNick = false;
      this.hasArrow = false;
      this.expandable = false;
      this.label = label;
      this.hasCheckmark = hasCheckmark;
      if (this.hasCheckmark) {
         this.iconIndex = 0;
      } else if (iconIndex < Theme.icons.length) {
         this.iconIndex = iconIndex;
         if (controlFlag != 0) {
            this.iconIndex = 0;
         }
      } else {
         this.iconIndex = 0;
      }

      this.kind = kind;
      this.bold = bold;
      this.special = kind > 0 && special;
      this.sortKey = this.buildKey(label, this.kind, this.special);
      this.hasArrow = hasArrow;
      this.expandable = expandable;
   }

   /**
    * Drops the label and both links so the entry no longer references its neighbours.
    */
   void clear() {
      this.label = null;
      this.prev = null;
      this.next = null;
   }

   /**
    * When Theme.controlFlag is zero, slot 5 becomes a Menu, and slots 3, 6 and 11 become
    * CheckboxMenuItems wired to itemListener except on Windows. Every other slot becomes a plain
    * MenuItem. Only slots 0 and 5 receive actionListener, and slot 0 gets the bold theme font.
    */
   static MenuItem[] createMenuItems(ActionListener actionListener, ItemListener itemListener) {
      int controlFlag = Theme.controlFlag;
      MenuItem[] menuItems = new MenuItem[menuLabels.length];

      for (int i = 0; i < menuItems.length; ++i) {
         if (i == 5) {
            menuItems[i] = new Menu(menuLabels[i]);
            if (controlFlag == 0) {
               continue;
            }
         }

         if (!TextUtils.isWindows && (i == 3 || i == 6 || i == 11)) {
            menuItems[i] = new CheckboxMenuItem(menuLabels[i]);
            ((CheckboxMenuItem)menuItems[i]).addItemListener(itemListener);
            if (controlFlag == 0) {
               continue;
            }
         }

         menuItems[i] = new MenuItem(menuLabels[i]);
      }

      menuItems[0].setFont(Theme.fonts[2]);
      menuItems[5].addActionListener(actionListener);
      menuItems[0].addActionListener(actionListener);
      return menuItems;
   }

   /**
    * The font is fonts[2] for a bold entry outside alternate mode and fonts[3] otherwise. With
    * icons shown, the label starts at x 45 to leave room for the icon at 25; without icons it
    * starts at 25.
    */
   void draw(Graphics graphics, int x, int y, boolean showIcons, boolean alternate, boolean focused) {
      int controlFlag = Theme.controlFlag;
      if (this.bold && !alternate) {
         graphics.setFont(Theme.fonts[2]);
         if (controlFlag != 0) {
            graphics.setFont(Theme.fonts[3]);
         }
      } else {
         graphics.setFont(Theme.fonts[3]);
      }

      // The own-nick highlight is filled before any text so the label draws on top of it.
      if (this.ownNick) {
         graphics.setColor(TextUtils.backgroundColor);
         graphics.fillRoundRect(4, y - 3, 174, 16, 5, 5);
      }

      // Colour priority outside alternate mode: disabled is light gray, kind 2 is blue, kinds 3 to
      // 5 are red, special is orange, own nick is green, plain kind 0 is dark gray, and anything
      // else is black. In alternate mode, kinds 7 and 4 are red and kind 8 is blue, with own nick,
      // plain and black after them.
      if (this.disabled) {
         graphics.setColor(LIGHT_GRAY);
         if (controlFlag != 0) {
            graphics.setColor(BLACK);
         }
      } else if (alternate) {
         if (this.kind != 7 && this.kind != 4) {
            if (this.kind == 8) {
               graphics.setColor(BLUE);
               if (controlFlag != 0) {
                  graphics.setColor(BLACK);
               }
            } else if (this.ownNick) {
               graphics.setColor(GREEN);
               if (controlFlag != 0) {
                  graphics.setColor(BLACK);
               }
            } else if (this.kind == 0) {
               graphics.setColor(GRAY_TEXT);
               if (controlFlag != 0) {
                  graphics.setColor(BLACK);
               }
            } else {
               graphics.setColor(BLACK);
            }
         } else {
            graphics.setColor(RED);
            if (controlFlag != 0) {
               graphics.setColor(BLACK);
            }
         }
      } else if (this.kind == 2) {
         graphics.setColor(BLUE);
         if (controlFlag != 0) {
            graphics.setColor(BLACK);
         }
      } else if (this.kind == 3 || this.kind == 4 || this.kind == 5) {
         graphics.setColor(RED);
         if (controlFlag != 0) {
            graphics.setColor(BLACK);
         }
      } else if (this.special) {
         graphics.setColor(ORANGE);
         if (controlFlag != 0) {
            graphics.setColor(BLACK);
         }
      } else if (this.ownNick) {
         graphics.setColor(GREEN);
         if (controlFlag != 0) {
            graphics.setColor(BLACK);
         }
      } else if (this.kind == 0) {
         graphics.setColor(GRAY_TEXT);
         if (controlFlag != 0) {
            graphics.setColor(BLACK);
         }
      } else {
         graphics.setColor(BLACK);
      }

      if (this.hasArrow) {
         graphics.drawImage(Theme.portraits[3], 6, y - 2, null);
      }

      if (showIcons) {
         if (this.hasCheckmark) {
            graphics.drawImage(Theme.smallIcons[4], 15, y - 2, null);
            if (controlFlag != 0) {
               graphics.drawImage(Theme.icons[this.iconIndex], 25, y - 2, null);
            }
         } else {
            graphics.drawImage(Theme.icons[this.iconIndex], 25, y - 2, null);
         }

         graphics.drawString(this.label, 45, y + 10);
         if (controlFlag != 0) {
            graphics.drawString(this.label, 25, y + 10);
         }
      } else {
         graphics.drawString(this.label, 25, y + 10);
      }

      // The focus outline is two pixels taller than the nick highlight and one pixel higher, so it
      // frames that highlight.
      if (focused) {
         graphics.setColor(Theme.palette[15]);
         graphics.drawRoundRect(4, y - 4, 174, 18, 5, 5);
      }

      this.top = y - 4;
   }

   /**
    * Mirrors getNext, searching backwards for an arrow entry when skip is true.
    */
   MenuEntry getPrev(boolean skip) {
      return skip ? this.findSelectable(false) : this.prev;
   }

   // Walks forward or backward to the nearest entry that has an arrow; null if none.
   MenuEntry findSelectable(boolean forward) {
      int controlFlag = Theme.controlFlag;
      MenuEntry entry = forward ? this.next : this.prev;
      // When controlFlag is zero, a forward search returns at this point, so the backward loop
      // below runs only for forward == false.
      if (forward) {
         while(entry != null) {
            if (controlFlag != 0) {
               return entry;
            }

            if (entry.hasArrow) {
               break;
            }

            entry = entry.next;
         }

         if (controlFlag == 0) {
            return entry;
         }
      }

      while(entry != null) {
         if (controlFlag != 0) {
            return entry;
         }

         if (entry.hasArrow) {
            break;
         }

         entry = entry.prev;
      }

      return entry;
   }

   // Kind-dependent rank in the top byte, followed by up to three folded characters of the label.
   int buildKey(String label, int kind, boolean special) {
      // With controlFlag zero, the rank is 5 for headers (kind 8), 6 for kind 7, 7 for alert,
      // warning and error (3, 5, 4), 8 for other positive kinds and 10 for plain. For example, a
      // header gets 5 << 24 = 83886080 before any label bits are added.
      int controlFlag = Theme.controlFlag;
      int rank;
      if (kind == 8) {
         rank = 5;
         if (controlFlag != 0) {
            rank = 10;
         }
      } else if (kind == 7) {
         rank = 6;
         if (controlFlag != 0) {
            rank = 10;
         }
      } else if (kind != 3 && kind != 5 && kind != 4) {
         if (kind > 0) {
            rank = 8;
            if (controlFlag != 0) {
               rank = 10;
            }
         } else {
            rank = 10;
         }
      } else {
         rank = 7;
         if (controlFlag != 0) {
            rank = 10;
         }
      }

      int key = rank << 24;

      // Characters go in the bytes 16, 8 and 0 bits up, each masked to eight bits, so labels share
      // order on their first three folded characters. A one-character label leaves the low two
      // bytes zero.
      for(int i = 0; i < 3 && i < label.length(); ++i) {
         key |= (TextUtils.foldToLower(label.charAt(i)) & 255) << 8 * (2 - i);
      }

      return key;
   }

   /**
    * The item count is 6 by default, 8 for mode 5, and the whole array for mode 3 or 4 or any mode
    * above 5. Separators come before items 1, 6 and 7, so mode 5 gives item 0, a separator, items
    * 1 to 5, a separator, item 6, a separator and item 7.
    */
   static void rebuildMenu(PopupMenu popupMenu, MenuItem[] menuItems, int mode) {
      popupMenu.removeAll();

      for(int i = 0; i < popupMenu.getItemCount(); ++i) {
         popupMenu.remove(menuItems[i]);
      }

      int count = 6;
      if (mode == 5) {
         count = 8;
      } else if (mode >= 3) {
         count = menuItems.length;
      }

      for(int i = 0; i < count; ++i) {
         if (i == 1 || i == 6 || i == 7) {
            popupMenu.addSeparator();
         }

         popupMenu.add(menuItems[i]);
      }

   }

   /**
    * Item 0 gets the title and is never touched by the enable loops, which start at 1. Limited
    * mode leaves only items 1 and 2 enabled, and a negative mode leaves only item 8. Otherwise
    * everything is enabled and, off Windows, the checkbox states are synced. Items 5 and 6 then
    * also need a positive mode.
    */
   static void updateMenuItems(MenuItem[] menuItems, String title, boolean limited, boolean thirdChecked, int mode, boolean option, boolean lastChecked, boolean fourthEnabled) {
      menuItems[0].setLabel(title);
      int i;
      if (limited) {
         for(i = 1; i < menuItems.length; ++i) {
            menuItems[i].setEnabled(i < 3);
         }
      } else if (mode < 0) {
         for(i = 1; i < menuItems.length; ++i) {
            menuItems[i].setEnabled(false);
         }

         menuItems[8].setEnabled(true);
      } else {
         for(i = 1; i < menuItems.length; ++i) {
            menuItems[i].setEnabled(true);
         }

         if (!TextUtils.isWindows) {
            ((CheckboxMenuItem)menuItems[3]).setState(thirdChecked);
            ((CheckboxMenuItem)menuItems[6]).setState(mode == 2);
            ((CheckboxMenuItem)menuItems[11]).setState(lastChecked);
         }

         menuItems[5].setEnabled(mode > 0);
         menuItems[6].setEnabled(mode > 0);
      }

      // Item 4 follows fourthEnabled in every branch, even limited mode; modes 7 and 8 then
      // disable everything from item 1 onward, item 4 included.
      menuItems[4].setEnabled(fourthEnabled);
      if (mode == 7 || mode == 8) {
         for(i = 1; i < menuItems.length; ++i) {
            menuItems[i].setEnabled(false);
         }
      }
   }

   /**
    * XORs each character with a key that repeats every five positions, so applying it twice
    * returns the input.
    */
   private static String decodeString(String encoded) {
      char[] chars = encoded.toCharArray();
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         int key;
         switch(i % 5) {
         case 0:
            key = 43;
            break;
         case 1:
            key = 103;
            break;
         case 2:
            key = 85;
            break;
         case 3:
            key = 122;
            break;
         default:
            key = 29;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      return new String(chars);
   }

   static {
      // Colours and label tables are built once at class load; menuLabels fixes createMenuItems at
      // twelve slots.
      GRAY_TEXT = new Color(80, 80, 80);
      BLACK = Color.black;
      BLUE = Color.blue;
      RED = Color.red;
      ORANGE = new Color(255, 172, 0);
      GREEN = new Color(0, 153, 0);
      LIGHT_GRAY = Color.lightGray;
      shortLabels = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), "", decodeString(""), decodeString("")};
      menuLabels = new String[]{decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString("")};
   }
}
