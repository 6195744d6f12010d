/*
 * Renders a login form that takes a nickname and a password and passes them to the host's login
 * call for the room set through setTarget or open. handleAction sends the request and shows a
 * pending status; the host then reports each reply code through showCode, which may retry once or
 * pick a status stage and re-enable the form. The stage field selects a two-line status message
 * that paint draws in the header band. paint picks between INTChat.palette and Theme.palette based
 * on client.painted and Theme.controlFlag.
 */
package chat.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import app.client.ActionButton;
import app.client.BasePanel;
import app.client.TextInput;
import app.client.TextUtils;
import unnamed.INTChat;

class LoginPanel extends BasePanel {
   AppHost client;
   TextInput passwordField;
   TextInput nameField;
   ActionButton loginButton;
   String roomName;
   int port;
   int roomId;
   /**
    * Twelve rows of two header lines, indexed by stage; every stage value assigned in this class
    * falls within 0 to 11.
    */
   static final String[][] messages;
   /**
    * Row of messages shown in the header; handleAction sets 1 while a login is pending, and
    * showCode sets the rest from reply codes.
    */
   private int stage = 0;
   /**
    * Allows one automatic retry: the first code-0 reply after a submit logs in again with
    * client.nick instead of the typed name.
    */
   boolean enterPending = true;
   static final Color[] colors;

   public LoginPanel(AppHost client) {
      this.client = client;
      this.buildUi();
   }

   public void paint(Graphics g) {
      // Theme colours are used when the host has painted or the control flag is nonzero; otherwise
      // INTChat's palette is used.
      int flag = Theme.controlFlag;
      TextUtils.drawBevel(g, 0, 0, this.width, this.height, true);
      if(!this.client.painted) {
         g.setColor(INTChat.palette[1]);
         if(flag != 0) {
            g.setColor(Theme.palette[16]);
         }
      } else {
         g.setColor(Theme.palette[16]);
      }

      g.fillRect(2, 2, this.width - 4, 70);
      if(!this.client.painted) {
         g.setColor(INTChat.palette[2]);
         if(flag != 0) {
            g.setColor(Theme.palette[17]);
         }
      } else {
         g.setColor(Theme.palette[17]);
      }

      g.drawRect(5, 5, this.width - 10, this.height - 18);
      g.drawRect(5, 45, this.width - 10, 25);
      g.setFont(Theme.fonts[2]);
      FontMetrics fontmetrics = g.getFontMetrics();
      if(!this.client.painted) {
         g.setColor(INTChat.palette[4]);
         if(flag != 0) {
            g.setColor(Theme.palette[19]);
         }
      } else {
         g.setColor(Theme.palette[19]);
      }

      // Centred horizontally: with width 300 and a text width of 100, the text starts at x = (300
      // - 100) / 2 = 100.
      g.drawString(messages[this.stage][0], (this.width - fontmetrics.stringWidth(messages[this.stage][0])) / 2, 21);
      g.drawString(messages[this.stage][1], (this.width - fontmetrics.stringWidth(messages[this.stage][1])) / 2, 38);
      // Labels are right-aligned to end at x = 100, on baselines beside the name field (y 82) and
      // password field (y 110).
      g.drawString(xorDecode(""), 100 - fontmetrics.stringWidth(xorDecode("")), 98);
      g.drawString(xorDecode(""), 100 - fontmetrics.stringWidth(xorDecode("")), 126);
      // Shows the current room name and port inside the band drawn at y 45 to 70.
      g.drawString(new StringBuffer().append(xorDecode("")).append(this.roomName).append(xorDecode("")).append(this.port).toString(), 15, 62);
      super.paint(g);
   }

   public void setVisible(boolean flag) {
      super.setVisible(flag);
      // The password is cleared every time the panel is shown or hidden.
      this.passwordField.setText("");
      if(flag) {
         this.nameField.requestFocus();
         // When shown while the control flag is 0, this returns early, so a pending stage 1 stays
         // on screen.
         if(Theme.controlFlag == 0) {
            return;
         }
      }

      // Clears the pending status so that the panel does not reopen showing it.
      if(this.stage == 1) {
         this.stage = 0;
      }

   }

   public void handleAction(Component component) {
      // Submits only with a non-empty name and an enabled button; disabling the button blocks a
      // second submit until setTarget or showCode enables it again.
      if(this.nameField.getText().length() > 0 && this.loginButton.isEnabled()) {
         this.loginButton.setEnabled(false);
         this.stage = 1;
         this.repaint();
         this.enterPending = true;
         // Spaces become underscores, so "a b" is sent as "a_b".
         String s = this.nameField.getText().replace(' ', '_');
         this.client.login(this.roomName, this.roomId, s, this.passwordField.getText());
      }
   }

   void applyTheme() {
      this.setBackground(Theme.palette[16]);
      this.loginButton.setImage(Theme.buttonSkin);
      this.loginButton.setForeground(Theme.palette[27]);
      this.repaint();
   }

   private void buildUi() {
      // The start skin set here is replaced by Theme.buttonSkin once applyTheme runs.
      this.setFont(Theme.fonts[3]);
      this.setBackground(INTChat.palette[1]);
      this.nameField = new TextInput(false);
      this.nameField.setBounds(135, 82, 170, 25);
      this.nameField.requestFocus();
      this.passwordField = new TextInput(true);
      this.passwordField.setBounds(135, 110, 170, 23);
      this.add(this.passwordField);
      this.add(this.nameField);
      this.add(this.loginButton = new ActionButton(xorDecode("")));
      this.loginButton.setBounds(130, 144, 70, 24);
      this.loginButton.setImage(Theme.startButtonSkin);
   }

   /**
    * Stores the room the next login targets and re-enables the button for a new attempt.
    */
   void setTarget(String s, int i, int j) {
      this.roomName = s;
      this.roomId = i;
      this.port = j;
      this.loginButton.setEnabled(true);
   }

   /**
    * Runs setTarget before showing, so the first paint already has the new room name and port.
    */
   void open(String s, int i, int j) {
      this.setTarget(s, i, j);
      this.setVisible(true);
      this.repaint();
   }

   // Picks the status message for a reply code, then shows the panel again.
   void showCode(char c) {
      // When the flag is 0, each case stops after its own assignment; otherwise execution runs on
      // into the following cases, and the last assignment wins.
      int flag = Theme.controlFlag;
      switch(c) {
      case 0:
         // Retries once with the host's nick, returning before the button is re-enabled, so the
         // form stays locked while the retry is pending.
         if(this.enterPending) {
            this.enterPending = false;
            this.client.login(this.roomName, this.roomId, this.client.nick, this.passwordField.getText());
            return;
         }

         this.stage = 2;
         if(flag == 0) {
            break;
         }
      case 1:
         this.stage = 3;
         if(flag == 0) {
            break;
         }
      case 2:
         this.stage = 3;
         if(flag == 0) {
            break;
         }
      case 3:
         this.stage = 6;
         if(flag == 0) {
            break;
         }
      case 4:
         this.stage = 9;
         if(flag == 0) {
            break;
         }
      case 33:
         this.stage = 7;
         if(flag == 0) {
            break;
         }
      case 32:
         this.stage = 8;
         if(flag == 0) {
            break;
         }
      case 8:
         this.client.ready = false;
         // If no password was typed, stage 5 is shown; if one was typed, stage 4 is shown and the
         // password is cleared.
         if(this.passwordField.getText().length() == 0) {
            this.stage = 5;
            if(flag != 0) {
               this.stage = 4;
               this.passwordField.setText("");
            }
         } else {
            this.stage = 4;
            this.passwordField.setText("");
         }

         if(flag == 0) {
            break;
         }
      case 7:
         this.client.ready = false;
         if(this.passwordField.getText().length() == 0) {
            this.stage = 5;
            if(flag != 0) {
               this.stage = 4;
               this.passwordField.setText("");
            }
         } else {
            this.stage = 4;
            this.passwordField.setText("");
         }

         if(flag == 0) {
            break;
         }
      case 9:
         this.stage = 3;
         if(flag == 0) {
            break;
         }
      case 11:
         this.stage = 9;
         if(flag == 0) {
            break;
         }
      case 10:
         this.stage = 10;
         if(flag == 0) {
            break;
         }
      case 36:
         this.stage = 11;
      default:
         break;
      }

      // Every path except the retry ends here, unlocking the form and showing the chosen status.
      this.loginButton.setEnabled(true);
      this.setVisible(true);
      this.repaint();
   }

   // Decodes an XOR-obfuscated string literal.
   private static String xorDecode(String s) {
      char[] ac = s.toCharArray();
      int i = ac.length;

      for(int j = 0; j < i; ++j) {
         int key;
         // The key cycles through five values by position: index 7 gives 7 % 5 = 2, so the key is
         // 72; XOR with the same key twice restores a character, so decoding twice returns the
         // input.
         switch(j % 5) {
         case 0:
            key = 100;
            break;
         case 1:
            key = 57;
            break;
         case 2:
            key = 72;
            break;
         case 3:
            key = 30;
            break;
         default:
            key = 75;
            break;
         }
         ac[j] = (char) (ac[j] ^ key);
      }

      return new String(ac);
   }

   static {
      messages = new String[][]{
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")},
         {xorDecode(""), xorDecode("")}
      };
      // Four fixed RGB colours kept alongside the message table.
      colors = new Color[]{
         new Color(97, 199, 239),
         new Color(0, 130, 194),
         new Color(97, 196, 244),
         new Color(243, 174, 32)
      };
   }
}
