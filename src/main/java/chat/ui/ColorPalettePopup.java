package chat.ui;

import app.client.BasePanel;
import app.client.Callback;
import app.client.TextUtils;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class ColorPalettePopup extends BasePanel
     implements FocusListener, MouseListener, MouseMotionListener {
   Deck owner;
   Callback colorBox;
   int hovered = -1;

   public ColorPalettePopup(Deck parent, Callback cb) {
      owner = parent;
      colorBox = cb;
      setVisible(false);
      addFocusListener(this);
      addMouseListener(this);
      addMouseMotionListener(this);
   }

   public void setVisible(boolean visible) {
      super.setVisible(visible);
      if (visible) {
         requestFocus();
      }
   }

   public void paint(Graphics g) {
      int flag = Theme.controlFlag;
      Graphics gg = bufferGraphics(width, height, true);
      gg.setColor(Color.white);
      gg.fillRect(0, 0, width, height);
      TextUtils.drawBevel(gg, 0, 0, width, height, false);

      int row = 0;
      do {
         int col = 0;
         do {
            gg.setColor(TextUtils.palette[(row * 4) + col]);
            gg.fillRect((col * 20) + 5, (row * 20) + 5, 15, 15);
            if (hovered == ((row * 4) + col)) {
               gg.setColor(Theme.palette[15]);
               gg.drawRoundRect((col * 20) + 2, (row * 20) + 2, 20, 20, 3, 3);
            }
         } while (++col < 4 && flag == 0);
         if (row >= 3 && flag == 0)
            break;
      } while (++row < 3);
      g.drawImage(bufferImage(), 0, 0, null);
   }

   public void mouseDragged(MouseEvent arg) {}

   public void mouseMoved(MouseEvent e) {
      int mx = e.getX();
      int my = e.getY();
      int row = 0;
      do {
         int col = 0;
         do {
            if (mx > 5 + col * 20 && mx < 25 + col * 20 &&
                my > 5 + row * 20 && my < 25 + row * 20) {
               if (hovered != row * 4 + col) {
                  hovered = row * 4 + col;
                  repaint();
               }
               break;
            }
         } while (++col < 4);
      } while (++row < 3);
   }

   public void mousePressed(MouseEvent e) {
      int flag = Theme.controlFlag;
      int mx = e.getX();
      int my = e.getY();
      int picked = -1;
      int row = 0;
      do {
         int col = 0;
         do {
            if (mx > 5 + col * 20 && mx < 25 + col * 20 &&
                my > 5 + row * 20 && my < 25 + row * 20) {
               picked = row * 4 + col;
            }
         } while (++col < 4 && flag == 0);
         if (row >= 3 && flag == 0)
            break;
      } while (++row < 3);
      if (picked < 0)
         return;
      owner.onCode('\u0001', "" + (char) picked);
      setVisible(false);
      colorBox.setChecked(false);
   }

   public void mouseReleased(MouseEvent e) {
      if (owner != null)
         owner.requestFocus();
   }

   public void focusGained(FocusEvent e) {}

   public void focusLost(FocusEvent e) {
      if (!isVisible())
         return;
      setVisible(false);
      colorBox.setChecked(false);
      owner.requestFocus();
   }

   public void mouseClicked(MouseEvent e) {}

   public void mouseEntered(MouseEvent e) {}

   public void mouseExited(MouseEvent e) {
      hovered = -1;
      repaint();
   }

   public void dispose() {
      owner = null;
      colorBox = null;
      super.dispose();
   }
}
