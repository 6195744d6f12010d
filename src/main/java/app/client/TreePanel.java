package app.client;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

// a tree of Entry rows, 18 px each, with a vertical scroll bar; the subclasses draw and make the rows
public abstract class TreePanel extends BasePanel implements MouseListener, KeyListener {
    static final int ROW = 18, INDENT = 12;
    public Scrollbar slider;
    public Image[] expandImages;  // closed, open marks of a group
    public Color[] palette;
    public Entry currentId;       // the rows under it are drawn bold (NodeTreePanel)
    Entry root = new Entry("", true);
    Entry selection;

    public TreePanel() {
        slider = new Scrollbar(Scrollbar.VERTICAL);
        slider.setUnitIncrement(ROW);
        slider.addAdjustmentListener(new AdjustmentListener() {
            public void adjustmentValueChanged(AdjustmentEvent e) {
                repaint();
            }
        });
        add(slider);
        addMouseListener(this);
        addKeyListener(this);
    }

    // hooks
    public abstract void drawEntry(Graphics g, Entry entry, boolean selected, int x, int y);

    public abstract Entry parseNode(String line, boolean isGroup);

    public abstract void showContextMenu(int x, int y);

    public abstract void onEntryClick(Entry entry);   // a leaf was double-clicked or Enter was pressed on it

    // the rows start this far below the top of the panel
    public int getHeaderOffset() {
        return 0;
    }

    // height of the open rows; the scroll range is getHeaderHeight()
    public int getHeaderHeight() {
        return visibleRows().size() * ROW;
    }

    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        invalidateLayout();
    }

    public void invalidateLayout() {
        int top = getHeaderOffset();
        slider.setBounds(width - 18, top + 2, 16, height - top - 4);
        resetScrollSize();
    }

    public void resetScrollSize() {
        int visible = height - getHeaderOffset() - 4;
        if (visible <= 0)
            return;
        slider.setValues(slider.getValue(), visible, 0, Math.max(visible, getHeaderHeight() + ROW));
        slider.setBlockIncrement(Math.max(ROW, visible - ROW));
    }

    // draws the open rows from y down (y is the top of the first row); returns the y below the last
    public int drawRows(Graphics g, int x, int y) {
        return drawRows(g, root, x, y, 0);
    }

    private int drawRows(Graphics g, Entry group, int x, int y, int level) {
        for (int i = 0; i < group.children.size(); i++) {
            Entry e = (Entry) group.children.elementAt(i);
            int ex = x + (level + 1) * INDENT, base = y + 13;
            e.y = y;
            if (y > -ROW && y < height) {
                if (e.isGroup && e.children.size() > 0) {
                    Image mark = expandImages == null ? null : expandImages[e.expanded ? 1 : 0];
                    if (mark != null) {
                        g.drawImage(mark, ex - 19, base - 9, null);
                    } else {
                        g.setColor(palette == null ? getForeground() : palette[14]);
                        g.drawRect(ex - 19, base - 9, 8, 8);
                        g.drawLine(ex - 17, base - 5, ex - 13, base - 5);
                        if (!e.expanded)
                            g.drawLine(ex - 15, base - 7, ex - 15, base - 3);
                    }
                }
                drawEntry(g, e, e == selection, ex, base);
            }
            y += ROW;
            if (e.isGroup && e.expanded)
                y = drawRows(g, e, x, y, level + 1);
        }
        return y;
    }

    Vector visibleRows() {
        Vector rows = new Vector();
        addRows(rows, root);
        return rows;
    }

    private void addRows(Vector rows, Entry group) {
        for (int i = 0; i < group.children.size(); i++) {
            Entry e = (Entry) group.children.elementAt(i);
            rows.addElement(e);
            if (e.isGroup && e.expanded)
                addRows(rows, e);
        }
    }

    public void selectEntry(Entry entry) {
        selection = entry;
        repaint();
    }

    public Entry getSelected() {
        return selection;
    }

    // y is measured from the top of the first row
    public void selectAt(int x, int y) {
        Vector rows = visibleRows();
        int row = y < 0 ? -1 : (y + slider.getValue()) / ROW;
        selectEntry(row >= 0 && row < rows.size() ? (Entry) rows.elementAt(row) : null);
    }

    public Entry addEntry(Entry child, Entry parent) {
        (parent == null ? root : parent).children.addElement(child);
        child.parent = parent;
        resetScrollSize();
        repaint();
        return child;
    }

    public boolean removeChild(Entry entry) {
        if (entry == null || !(entry.parent == null ? root : entry.parent).children.removeElement(entry))
            return false;
        if (isInside(selection, entry))
            selection = null;
        resetScrollSize();
        repaint();
        return true;
    }

    // removes the children of group
    public void clearGroup(Entry group) {
        if (selection != group && isInside(selection, group))
            selection = null;
        group.children.removeAllElements();
        resetScrollSize();
        repaint();
    }

    private static boolean isInside(Entry e, Entry group) {
        for (; e != null; e = e.parent)
            if (e == group)
                return true;
        return false;
    }

    public Entry findEntry(String label, boolean isGroup) {
        return findChild(label, null, isGroup);
    }

    // the entry with this label and kind anywhere under parent (null: the whole tree)
    public Entry findChild(String label, Entry parent, boolean isGroup) {
        Vector v = (parent == null ? root : parent).children;
        for (int i = 0; i < v.size(); i++) {
            Entry e = (Entry) v.elementAt(i);
            if (e.isGroup == isGroup && e.label.equals(label))
                return e;
            Entry found = findChild(label, e, isGroup);
            if (found != null)
                return found;
        }
        return null;
    }

    // the number of entries of this kind in v and below
    public int countEntries(Vector v, boolean isGroup) {
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            Entry e = (Entry) v.elementAt(i);
            if (e.isGroup == isGroup)
                n++;
            n += countEntries(e.children, isGroup);
        }
        return n;
    }

    // One entry a line: "name {" opens a group, "}" closes it, any other line is a leaf;
    // the text of a line (without the "{") goes to parseNode. Blank lines are skipped.
    public void parseInto(String data, Entry top) {
        Entry group = top;
        String[] lines = TextUtils.splitOn(data, '\n');
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.equals("}")) {
                if (group != top)
                    group = group.parent;
            } else if (line.endsWith("{")) {
                group = addEntry(parseNode(line.substring(0, line.length() - 1).trim(), true), group);
            } else if (line.length() > 0) {
                Entry e = addEntry(parseNode(line, false), group);
                if (e.selected) {
                    selection = e;
                    for (e = e.parent; e != null; e = e.parent)
                        e.expanded = true;
                }
            }
        }
    }

    void toggle(Entry group) {
        group.expanded = !group.expanded;
        resetScrollSize();
        repaint();
    }

    // a press anywhere in the list takes the keyboard focus, for the keys that the subclasses handle
    protected void processMouseEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_PRESSED)
            requestFocus();
        super.processMouseEvent(e);
    }

    public void mousePressed(MouseEvent e) {
        selectAt(e.getX(), e.getY() - getHeaderOffset() - 2);
        if (selection != null && (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
            showContextMenu(e.getX(), e.getY());
        repaint();
    }

    // a click opens or closes a group, a double click on a leaf is handed to onEntryClick
    public void mouseClicked(MouseEvent e) {
        if (selection == null || (e.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
            return;
        if (selection.isGroup) {
            if (e.getClickCount() == 1)
                toggle(selection);
        } else if (e.getClickCount() == 2) {
            onEntryClick(selection);
        }
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void keyPressed(KeyEvent e) {
        Vector rows = visibleRows();
        int i = rows.indexOf(selection);
        int visible = height - getHeaderOffset() - 4;
        int page = Math.max(1, visible / ROW - 1);
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                i--;
                break;
            case KeyEvent.VK_DOWN:
                i++;
                break;
            case KeyEvent.VK_PAGE_UP:
                i -= page;
                break;
            case KeyEvent.VK_PAGE_DOWN:
                i += page;
                break;
            case KeyEvent.VK_HOME:
                i = 0;
                break;
            case KeyEvent.VK_END:
                i = rows.size() - 1;
                break;
            case KeyEvent.VK_ENTER:
                if (selection != null) {
                    if (selection.isGroup)
                        toggle(selection);
                    else
                        onEntryClick(selection);
                }
                return;
            default:
                return;
        }
        if (rows.size() == 0)
            return;
        i = Math.max(0, Math.min(rows.size() - 1, i));
        selectEntry((Entry) rows.elementAt(i));
        // scroll the row into view
        int top = i * ROW;
        if (top < slider.getValue())
            slider.setValue(top);
        else if (top + ROW > slider.getValue() + visible)
            slider.setValue(top + ROW - visible);
        repaint();
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
}
