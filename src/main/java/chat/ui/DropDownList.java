/*
 * Shows a paged popup of icon-and-label rows that picks an entry for the owning Deck. setBounds
 * derives the rows per page and the page count from the height. mouseMoved and paint share
 * hoverIndex for the row highlight, and mouseClicked either turns the page or hands the absolute
 * label index to the owner's select. The popup closes when a row is chosen or focus is lost, and
 * each close also unchecks the owner's iconBox.
 */
package chat.ui;

import app.client.BasePanel;
import app.client.TextUtils;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

// Paged popup list of icons with labels; arrows at the bottom switch pages.
class DropDownList extends BasePanel implements FocusListener, MouseListener,
        MouseMotionListener {
    Deck owner;
    Font font;

    /**
     * Entry k uses Theme.icons[k] as its icon, so the icon array must have at least as many
     * entries as this one (48).
     */
    static final String[] labels = {
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""),
        decodeString(""),
        decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""),
        decodeString(""),
        decodeString(""), decodeString(""),
    };

    /**
     * These defaults stay in force until setBounds gets a height above 50.
     */
    int rowsPerPage = 10;
    /**
     * This is a row within the current page, not an absolute label index; -1 means no row is
     * highlighted.
     */
    int hoverIndex = -1;
    int pageCount = 2;
    int pageIndex = 0;

    public void mouseClicked(MouseEvent event) {
        int flag = Theme.controlFlag;
        int x = event.getX();
        int y = event.getY();
        // The left and right 30-pixel strips of the bottom 15 pixels act as the previous-page and
        // next-page arrows.
        if (x < 30 && y > height - 15 && pageIndex > 0) {
            pageIndex--;
            repaint();
            // When Theme.controlFlag is zero, an arrow click ends here; otherwise the click also
            // goes on to the row hit test below.
            if (flag == 0) return;
        }
        if (x > width - 30 && y > height - 15 &&
                pageIndex < pageCount - 1) {
            pageIndex++;
            repaint();
            if (flag == 0) return;
        }
        int selectedLabelIndex = -1;
        // rows are 18 pixels high, the first one starting 5 pixels from the top
        for (int i = 0; i < rowsPerPage; i++) {
            // A click below the last label of a short page returns without selecting or closing.
            if (rowsPerPage * pageIndex + i >= labels.length) return;
            int cellTop = 5 + 18 * i;
            int cellBottom = 23 + 18 * i;
            if (y > cellTop && y < cellBottom) {
                selectedLabelIndex = rowsPerPage * pageIndex + i;
                break;
            }
        }
        if (selectedLabelIndex >= 0) {
            setVisible(false);
            owner.iconBox.setChecked(false);
            // This passes the absolute index; for example, row 3 on page 2 with 10 rows per page
            // selects label 23.
            owner.select(selectedLabelIndex, true);
        }
    }

    public void mousePressed(MouseEvent event) {}

    public void mouseDragged(MouseEvent event) {}

    public DropDownList(Deck owner) {pageIndex=0;this.owner = owner;font = TextUtils.getFont(0, 0, 0);setVisible(false);setBackground(Color.
        white);addFocusListener(this);addMouseListener(this);addMouseMotionListener(this);}


    public void mouseReleased(MouseEvent event) {}

    public void mouseMoved(MouseEvent event) {
        for (int i = 0; i < rowsPerPage; i++) {
            int lowerY = 18 * i;
            lowerY += 23;
            int upperY = 5 + 18 * i;
            if (event.getY() > upperY &&
                    event.getY() < lowerY) {
                // Hovering past the last label clears the highlight by storing -1, and i is not
                // used after this.
                if (rowsPerPage * pageIndex + i >= labels.length) i = -1;
                if (hoverIndex != i) {
                    hoverIndex = i;
                    repaint();
                }
                return;
            }
        }
    }


    public void paint(Graphics g) {
        /* Drawing double buffer */
        Graphics dbg = bufferGraphics(width, height, true);
        dbg.setColor(Color.white);
        dbg.fillRect(0, 0, width, height);
        TextUtils.drawBevel(dbg, 0, 0, width, height, false);
        dbg.setColor(Color.black);
        dbg.setFont(font);
        /* Draw the items of the current page */
        int y = 5;
        // The loop stops at the page end or the array end, so the last page may show fewer rows.
        for (int k = pageIndex * rowsPerPage; k < rowsPerPage * (pageIndex + 1) && k < labels.length; k++) {
            dbg.drawImage(Theme.icons[k], 5, y, null);
            dbg.drawString(labels[k], 25, 10 + y);
            y += 18;
        }

        // paint highlight rectangle of hovered item
        if (hoverIndex >= 0 &&
                hoverIndex < rowsPerPage) {
            dbg.setColor(Theme.palette[15]);
            // The highlight box is drawn at the same 18-pixel row pitch that the hit tests use.
            dbg.drawRoundRect(3, 3 + 18 * hoverIndex, width - 7, 18, 5, 5);
        }
        /* Paint page arrows */
        FontMetrics m = dbg.getFontMetrics();
        if (pageIndex > 0)
            dbg.drawString(decodeString(""), 5,
                    height - 5);
        if (pageIndex < pageCount - 1)
            dbg.drawString(decodeString(""),
                    width - 5 -
                    m.stringWidth(decodeString("")),
                    height - 5);
        g.drawImage(bufferImage(), 0, 0, null);
    }



        /**
         * Taking focus when the popup is shown lets focusLost close it once the user clicks
         * elsewhere.
         */
        public void setVisible(boolean s) {super.setVisible(s);    if (s) {requestFocus();}}


        // Clean up
        public void dispose() {font=null;
        owner = null;super.dispose();
    }

	    /**
	     * Closing here keeps the owner's icon box in step with the popup even when no entry is
	     * chosen.
	     */
	    public void focusLost(FocusEvent event) {if (isVisible()) {setVisible(false);owner.iconBox.setChecked(false);}
    }

		
		
public void mouseEntered(MouseEvent event) {}


    public void mouseExited(MouseEvent event) {hoverIndex = -1;repaint();}



    public void setBounds(int x, int y, int width, int height) {
	
        /* Set page information */
        if (height > 50) {
            // Each row takes 18 pixels after 17 pixels of margin; for example, a height of 200
            // gives 183 / 18 = 10 rows, and 48 labels then need 5 pages.
            rowsPerPage = (height - 17) / (2 + 16);
            if (rowsPerPage > 0)
                if (labels.length % rowsPerPage == 0) {
                    pageCount = labels.length / rowsPerPage;
                    // With a nonzero Theme.controlFlag, an exact fit still adds one page, and that
                    // page stays empty.
                    if (Theme.controlFlag != 0) pageCount = labels.length / rowsPerPage + 1;
                } else {
                    pageCount = labels.length / rowsPerPage + 1;
                }
            // The page index is reset because the old page may not exist under the new page count.
            pageIndex = 0;
        }
        super.setBounds(x, y, width, height);
    }

    public void focusGained(FocusEvent e) {}



/**
 * Each character is XORed with one of five constants picked by its position mod 5, so the result
 * has the same length as the input.
 */
private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
	int len = chars.length;
    for (int i = 0; i < len; i++) {
		int mod = i % 5,k;
        switch (mod) {
            case 0: k =  0x27; break;
            case 1: k =  0x7A; break;
            case 2: k =  0x35; break;
            case 3: k =  0x38; break;
            default: k =  0x5D; break;
        }
        chars[i] ^= k;
    }
    return new String(chars);
}
}
