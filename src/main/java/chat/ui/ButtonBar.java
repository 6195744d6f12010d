package chat.ui;

import app.client.ArrowButton;
import app.client.BasePanel;
import app.client.ButtonGroup;
import app.client.OptionButton;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * Bar of deck buttons laid out in as many rows as their widths need.
 *
 * <p>
 * {@code columns[r][0]} and {@code columns[r][1]} hold the first and the end
 * item index of row {@code r}; {@code columns[r][2]} holds the extra width
 * given to each button of that row.
 */
class ButtonBar extends BasePanel implements MouseListener {

	// ══════════════════════════════════════════════════════════════════════
	// Fields
	// ══════════════════════════════════════════════════════════════════════

	AppHost owner;
	ArrowButton prevButton, nextButton;
	ButtonGroup tabGroup = new ButtonGroup();
	int[][] columns;
	int rows = 1;
	int style = 0;

	// Height needed to show all rows.
	int getBarHeight() {
		return 26 + (rows - 1) * 16;
	}

	// ── Constructor ──────────────────────────────────────────────────────

	/**
	 * Creates the button bar with room for up to 10 rows. The second arrow button
	 * starts hidden.
	 *
	 * @param app the owning {@code App} instance
	 */
	public ButtonBar(AppHost app) {
		owner = app;
		columns = new int[10][3];
		prevButton = new ArrowButton();
		add(prevButton);
		nextButton = new ArrowButton();
		add(nextButton);
		nextButton.setVisible(false);
		addMouseListener(this);
	}

	// ── MouseListener ────────────────────────────────────────────────────

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Activates the deck whose visible button was pressed.
	 */
	public void mousePressed(MouseEvent e) {
		int mx = e.getX(), my = e.getY();
		Vector items = owner.tabs;
		for (int i = 0; i < items.size(); i++) {
			Deck deck = (Deck) items.elementAt(i);
			OptionButton button = deck.tabButton;
			if (!deck.isDetached() && mx > button.x && mx < button.x + button.getWidth()
					&& my > button.y && my < button.y + button.getHeight()) {
				button.setPressed(true);
				repaint();
				owner.showTab(deck);
				return;
			}
		}
	}

	// ── Core layout algorithm ────────────────────────────────────────────

	/**
	 * Packs the visible buttons into rows fitting {@code maxWidth}, at most 10
	 * rows. The row holding the selected button is placed at the bottom.
	 *
	 * @param maxWidth available width for the buttons
	 */
	void layoutItems(int maxWidth) {
		int flag = Theme.controlFlag;
		if (owner.embedded)
			return;
		Vector deckList = owner.tabs;
		int buttonCount = 0, cumulativeWidth = 0, j;
		for (j = 0;; ++j) {
			if (j >= deckList.size())
				break;
			Deck deck = (Deck) deckList.elementAt(j);

			if (!deck.isDetached()) {
				buttonCount++;
				cumulativeWidth += deck.tabButton.getPreferredWidth();
			}
		}

		if (buttonCount == 0 || maxWidth == 0 || cumulativeWidth == 0)
			return;
		int itemsPerRow;
		int rowCount = cumulativeWidth / maxWidth + 1;
		itemsPerRow = buttonCount / rowCount;
		if (itemsPerRow * rowCount != buttonCount)
			itemsPerRow++;
		int targetRow = 0, selectedRow = 0;
		int itemCount = 0;
		int rowWidth = 0;
		columns[0][2] = 0;
		columns[0][0] = 0;
		columns[0][1] = deckList.size();
		// Split into rows only when more than one row is needed
		for (int k = rowCount > 1 ? 0 : deckList.size(); k < deckList.size(); k++) {
			Deck deck = (Deck) deckList.elementAt(k);
			if (!deck.isDetached()) {
				int buttonWidth = deck.tabButton.getPreferredWidth();
				wrap: {
					if (itemCount < itemsPerRow) {
						itemCount++;
						rowWidth += buttonWidth;
						if (flag == 0)
							break wrap;
					}
					columns[targetRow][2] = (maxWidth - rowWidth) / itemCount;
					columns[targetRow][1] = k;
					columns[++targetRow][0] = k;
					itemCount = 1;
					rowWidth = buttonWidth;
				}
				if (deck.tabButton.isSelected())
					selectedRow = targetRow;
				if (targetRow == 9)
					break;
			}
		}
		columns[targetRow][1] = deckList.size();
		rowCount = targetRow + 1;
		if (targetRow > 0 || rowWidth > maxWidth) {
			columns[targetRow][2] = (maxWidth - rowWidth) / itemCount;
		}
		int yOffset = 0, xPos = 0;
		for (int ov = 0; ov <= targetRow; ov++) {
			xPos = 0;
			for (int k2 = columns[ov][0]; k2 < columns[ov][1]; k2++) {

				Deck deck = (Deck) deckList.elementAt(k2);
				if (!deck.isDetached()) {
					int x = deck.tabButton.getPreferredWidth() + columns[ov][2];
					if (ov == selectedRow) {
						deck.tabButton.setBounds(xPos, 16 * (rowCount - 1), x, 16 + 4);
						if (flag != 0)
							deck.tabButton.setBounds(xPos, yOffset, x, 16 + 4);
					} else {
						deck.tabButton.setBounds(xPos, yOffset, x, 16 + 4);
					}
					xPos += x;
				}
			}
			if (ov != selectedRow) {
				yOffset += 16;
			}
		}
		rows = rowCount;
	}

	// ── Paint & rendering ────────────────────────────────────────────────

	// Paint the buttons grid
	public void paint(Graphics g) {
		Graphics dbg = bufferGraphics(width, height, true);
		dbg.setColor(Theme.palette[0]);
		dbg.fillRect(0, 0, width, height);
		Vector vct = owner.tabs;
		if (vct != null && vct.size() > 0) {
			for (int i = 0; i < width - 8; i += 9) {
				dbg.drawImage(Theme.statusIcons[style][0], i, height - 5, null);
			}
			dbg.drawImage(Theme.statusIcons[style][1], width - 9, height - 5, null);
			for (int row = 0; row < rows; row++) {
				for (int i2 = 0; i2 < vct.size();) { // Draw the buttons lying in this row
					Deck dk = (Deck) vct.elementAt(i2);
					OptionButton b = dk.tabButton;
					if (!dk.isDetached() && b.y <= row * (16) + 10 && b.y >= row * (16))
						b.draw(dbg);
					i2++;
				}
			}
		}

		g.drawImage(bufferImage(), 0, 0, null);
		super.paint(g);
	}

	// ── State & lifecycle ────────────────────────────────────────────────

	public void dispose() {
		if (tabGroup != null)
			tabGroup = null;
		if (owner != null)
			owner = null;
	}

	public void handleAction(Component source) {
		if (source == prevButton || source == nextButton) { // Switch between the two arrow buttons
			boolean nextClicked = source == nextButton;
			nextButton.setVisible(!nextClicked);
			prevButton.setVisible(nextClicked);
			owner.topicBar.setVisible(nextClicked);
			owner.layoutTabs();
		}
	}

	void setStyle(int updateIndex) {
		int oldItemCount = rows;
		if (updateIndex >= 0)
			style = updateIndex;
		layoutItems(width - 20);
		if (oldItemCount != rows) {
			owner.layoutTabs();
			if (Theme.controlFlag == 0)
				return;
		}
		repaint();
	}

	void updateIcons() {
		prevButton.setIcon(Theme.tabRight);
		nextButton.setIcon(Theme.tabLeft);
		repaint();
	}

	public void setBounds(int x, int y, int width, int height) {
		prevButton.setBounds(width - 17, -2, 17, 23);
		nextButton.setBounds(width - 17, -2, 17, 23);
		super.setBounds(x, y, width, height);
		repaint();
	}
}
