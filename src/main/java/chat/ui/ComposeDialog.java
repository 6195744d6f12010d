package chat.ui;

import app.client.ActionButton;
import app.client.ArrowButton;
import app.client.BaseDialog;
import app.client.BasePanel;
import app.client.Callback;
import app.client.ClientView;
import app.client.Entry;
import app.client.Label;
import app.client.MessageList;
import app.client.TextInput;
import app.client.TextLine;
import app.client.TextUtils;
import app.client.Token;
import codec.Codec;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;
import unnamed.INTChat;

class ComposeDialog extends BaseDialog implements ItemListener, TextListener, ClientView, KeyListener {
   AppHost client;
   ItemListPanel itemList;
   Callback anonCheck, signCheck;
   MessageList messageList;
   TextArea bodyArea;
   TextInput inputField;
   Choice recipientChoice, modeChoice;
   BasePanel popup; // result popup
   ArrowButton sendButton;
   ActionButton closeButton, helpButton, submitButton, deleteButton;
   Label resultLine1, resultLine2, resultLine3; // the result popup's lines
   Vector messages;
   boolean valid = false;
   final int MAX_LENGTH = 160;
   final static String PREFIX = "";
   final static String SUFFIX = "";
   final static String HINTS[] = {
      decode(""),
      decode("")
   };
   int charsLeft = MAX_LENGTH;
   final int MODE_NONE = 0, MODE_REPLY = 1, MODE_FORWARD = 2, MODE_DRAFT = 3, MODE_SAVED = 4;

public ComposeDialog(AppHost client, ItemListPanel itemList, String target) {
   super(decode(""), true);

   this.client = client;
   this.itemList = itemList;
   messages = new Vector();
   initControls();
   setRect(200, 140, 400, 330);
   setDimensions(370, 250);
   updateText(target);
}

   // itemListener

   public void itemStateChanged(ItemEvent event) {
      int mode = modeChoice.getSelectedIndex();

      if (event.getSource() == recipientChoice) {
         inputField.setText(recipientChoice.getSelectedItem());
         modeChoice.select(0);
      }

      if (event.getSource() == modeChoice) {
         if (mode == 1) {
            anonCheck.setEnabled(false);
            anonCheck.setChecked(true);
         }
         else {
            anonCheck.setEnabled(true);
            updateText(inputField.getText());
         }
      }

      inputField.digitsOnly = mode == 1;
      inputField.maxLength = mode == 0 ? 16 : 9;
      inputField.applyMask();
   }

   // keyListener

   public void keyReleased(KeyEvent event) {

   }

   public void keyTyped(KeyEvent event) {

   }

   public void keyPressed(KeyEvent event) {
      if (event.getKeyCode() == KeyEvent.VK_ENTER) {
         popup.setVisible(false);
         inputField.requestFocus();
      }
   }

   // baseDialog

public void paint(Graphics g) {
   Theme.drawFrame(g, Theme.frameEdgesA, 0, 24, width, height - 24);
   g.setColor(Theme.palette[16]);
   g.fillRect(0, 0, width, 24);
   g.setColor(Theme.palette[27]);
   g.setFont(TextUtils.getFont(0, 1, 1));
   g.drawString(decode(""), 10, 20);

   g.setColor(Theme.palette[0]);
   g.fillRect(width - 60, height - 80, 50, 20);
   g.setFont(TextUtils.getFont(0, 0, 0));
   FontMetrics fm = g.getFontMetrics();
   g.setColor(Color.black);
   String num = String.valueOf(bodyArea.getText().length()) + "" + charsLeft;
   g.drawString(num, width - 35 - fm.stringWidth(num) / 2, height - 60);
   super.paint(g);
}

   // the close box: the composer leaves the chat that its items list added it to
   public void close(String s) {
      super.close(s);
      client.remove(this);
      release();
   }

   public void release() {
      onStatus(null);
      client.itemList.openDialogs.removeElement(this);
      messageList.clear();
      messageList = null;
      itemList = null;
      client = null;
      anonCheck = null;
      bodyArea = null;
      inputField = null;
   }

   public void refresh() {
      String recipient = inputField.getText();

      if (recipient.length() > 0) {
         String url = decode("") + client.nextNonce() + decode("") + Codec.encode(recipient);
         client.chatApplet.getHTMLPage(url, INTChat.ADDR_BASE_CODE);
         messageList.setTitle(null);
      }
   }

void updateText(String text) {
   if (text == null) {
      text = "";
   }

   int len = text.length();
   if (len > 0) {
      sendButton.setEnabled(true);
   }
   int mode = modeChoice.getSelectedIndex();

   if (mode == 1) {
      return;
   }
   if (!inputField.getText().equals(text)) {
      inputField.setText(text);
   }

   if (len == 0) {
      sendButton.setEnabled(false);
      valid = false;
   }

   if (len == 0 || client.memberPanel.findEntry(text, false) == null) {
      valid = false;
      anonCheck.setChecked(false);
   }

   if (len > 0) {
      sendButton.setEnabled(true);
      for (int i = 0 ; i < decode("").length() ; i++) {
         char c = decode("").charAt(i);
         len += TextUtils.countChar(text, c);
      }
      valid = itemList.containsItem(inputField.getText());
   }

   charsLeft = MAX_LENGTH - len;
   if (valid) {
      anonCheck.setLabel(decode(""));
   }
   else {
      anonCheck.setLabel(decode(""));
   }

   if (valid) {
      anonCheck.setChecked(true);
   }
   else {
      repaint();
   }
}

   public void handleAction(final Component button) {
      String c[];

      if (button == sendButton) {
         if (inputField.getText().length() == 0) {
            resultLine1.setText(HINTS[0]);
            resultLine2.setText(HINTS[1]);
            resultLine3.setText(null);
            popup.setVisible(true);
            popup.requestFocus();
            return;
         }
         if (!valid || !anonCheck.isChecked() || itemList.containsItem(inputField.getText())) {
            sendButton.setEnabled(false);
            inputField.setEnabled(false);
            submitButton.setEnabled(false);

            try {
               Thread.sleep(1000);
            } catch (Exception e) {}

            String url = decode("") + client.nextNonce() +
               decode("") + Codec.encode(TextUtils.toAscii(bodyArea.getText())) +
               decode("")  + Codec.encode(TextUtils.toAscii(inputField.getText()));
            if (signCheck.isChecked()) {
               url += decode("");
            }
            if (modeChoice.getSelectedIndex() == 1) {
               url += decode("");
            }
            if (anonCheck.isChecked()) {
               url += decode("");
            }
            if (valid) {
               url += decode("");
            }

            String doc = client.chatApplet.getHTMLPage(url, INTChat.ADDR_BASE_CODE);
            int err = -1;
            for (c = new String[0] ; err == -1 && c.length < 4 ; ) {
               if (doc.length() == 0) {
                  doc = decode("");
               }
               c = TextUtils.splitOn(doc, ';');

               try {
                  err = Integer.parseInt(c[0]);
               } catch (Exception e) {
                  doc = decode("");
                  err = -1;
                  continue;
               }
            }

            resultLine1.setText(c.length > 1 ? c[1] : null);
            resultLine2.setText(c.length > 2 ? c[2] : null);

            if (c.length > 3) {
               resultLine3.setText(err != 0 ? c[3] : null);
            }
            else {
               resultLine3.setText(null);
            }
            if (err == 0) {
               Message msg = new Message(client.nick, c.length > 3 ? c[3] : "", bodyArea.getText());
               msg.flag = anonCheck.isChecked() ? 'S' : 'N';
               showMessage(msg);
               messages.addElement(msg);
               bodyArea.setText("");
               sendButton.setEnabled(false);
            }
            else {
               sendButton.setEnabled(true);
            }
            if (err == 0 && anonCheck.isChecked()) {
               itemList.reportSelection();
            }
            if (err == 4) {
               itemList.activateItem(inputField.getText());
               anonCheck.setLabel(decode(""));
               valid = false;
            }
            else {
               if (err == 3) {
                  anonCheck.setChecked(false);
               }
            }
            submitButton.setEnabled(true);
            popup.setVisible(true);
            popup.requestFocus();
            popup.repaint();
            return;
         }

         anonCheck.setLabel(decode(""));
         valid = false;
         return;
      }

      if (button == closeButton) {
         popup.setVisible(false);
         return;
      }

      if (button == anonCheck) {
         repaint(width - 60, 65, 50, 15);
         return;
      }

      if (button == helpButton) {
         client.chatApplet.openHelp(decode(""));
         return;
      }

      if (button == submitButton) {
         loadList();
         return;
      }

      if (button == deleteButton) {
         TextLine line = messageList.getSelected();
         if (line != null) {
            itemList.deleteMessage(line.id);
            for (int i = 0 ; i < messages.size() ; i++) {
               if (((Message) messages.elementAt(i)).id == line.id) {
                  messages.removeElementAt(i);
                  break;
               }
            }
         }
      }
   }

void showMessage(Message message) {
   if (message == null) {
      return;
   }

   inputField.setEnabled(false);
   setHeading(inputField.getText());
   modeChoice.setEnabled(false);
   recipientChoice.setVisible(false);
   String body = "";

   if (TextUtils.compareKeys(message.sender, client.nick) != 0) {
      body += "" + '\b';
   }
   body += Token.ESCAPE_BOLD + message.sender + "" +
      Token.ESCAPE_BOLD_OFF + '\u0001' + decode("") +
      message.stamp + "" + '\u0001' + "";

   if (message.hasAttachment()) {
      body += " " + '\u0005' + decode("") + '\u0005';
   }
   body += "\n" + message.text;

   messageList.addMessage(message.sender, body, message.id);
}

public Image loadImage(String file, boolean transparent) {
   return Theme.smallIcons[4];
}

public void applyState(boolean connected, boolean user, boolean operations, int unread, int personal) {

}

public void onStatus(String msg) {
   setBusy(false);
}

public void drawText(Component source, int y, String value, int unread, int personal) {

}

   public void textValueChanged(TextEvent event) {
      if (event.getSource() == bodyArea) {
         int txtlen = bodyArea.getText().length();
         sendButton.setEnabled(txtlen > 0);

         if (txtlen > charsLeft) {
            int curPos = bodyArea.getCaretPosition();
            bodyArea.setText(bodyArea.getText().substring(0, charsLeft));
            bodyArea.setCaretPosition(curPos);

            try {
               Toolkit.getDefaultToolkit().beep();
            } catch (Exception e) {}
         }
      }

      if (event.getSource() == inputField) {
         updateText(inputField.getText());
      }
      repaint(width - 60, height - 80, 50, 20);
   }

private void initControls() {
   add(sendButton = new ArrowButton());
   add(helpButton = new ActionButton(""));
   add(submitButton = new ActionButton(decode("")));
   add(deleteButton = new ActionButton(decode("")));
   add(anonCheck = new Callback(decode(""), null, false));
   anonCheck.setPadding(5, 5);
   add(signCheck = new Callback(decode(""), null, false));
   signCheck.setPadding(5, 5);
   buildPanel();

   setFont(TextUtils.getFont(0, 0, 1));
   bodyArea = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
   bodyArea.setEditable(true);
   bodyArea.setBackground(Color.white);
   bodyArea.addTextListener(this);
   add(bodyArea);

   messageList = new MessageList(this);
   add(messageList);
   messageList.showHeaders = true;
   messageList.scrollable = true;
   messageList.selectable = true;
   messageList.wrapText = false;

   inputField = new TextInput(false);
   inputField.setBackground(Color.white);
   inputField.addTextListener(this);
   add(inputField);

   recipientChoice = new Choice();
   add(recipientChoice);
   recipientChoice.addItemListener(this);
   modeChoice = new Choice();
   modeChoice.add(decode(""));
   modeChoice.add(decode(""));
   add(modeChoice);
   modeChoice.addItemListener(this);

   for (int i=0 ; i < client.memberPanel.items.size() ; i++) {
      recipientChoice.addItem(((Entry)client.memberPanel.items.elementAt(i)).label);
   }

   applyTheme();
}

private void loadList() {
   String key = inputField.getText();
   if (key.length() > 0) {
      String url = decode("") + client.nextNonce() + decode("") + Codec.encode(key);
      String doc = client.chatApplet.getHTMLPage(url, INTChat.ADDR_BASE_CODE);

      if (doc == null || doc.length() == 0) {
         return;
      }
      String c[] = TextUtils.splitOn(doc, '\u0002');
      for (int i = 0 ; i < c.length ; i++) {
         Message msg = itemList.parseItem(c[i]);
         if (msg != null) {
            messages.addElement(msg);
         }
         else {
            TextUtils.printChars(decode("") + i + decode("") + c[i]);
         }
      }
   }

   itemList.sortItems(messages, true, 2);
   messageList.setTitle(null);
   for (int i = 1 ; i < messages.size() ; i++) {
      Message m1 = (Message) messages.elementAt(i - 1);
      Message m2 = (Message) messages.elementAt(i);
      if (m1.stamp.equals(m2.stamp) && m1.sender.equals(m2.sender)) {
         messages.removeElementAt(i);
         i--;
      }
   }
   for (int i=0 ; i < messages.size() ; i++) {
      showMessage((Message) messages.elementAt(i));
   }
}

   public void setBounds(int x, int y, int width, int height) {
      messageList.setBounds(9, 35, width - 18, height - 135);
      bodyArea.setBounds(9, height - 70, width - 70, 60);
      inputField.setBounds(87, 3, 120, 21);
      recipientChoice.setBounds(87, 3, 138, 21);
      modeChoice.setBounds(35, 3, 48, 21);
      popup.setBounds((width - 300) / 2, (height - 80) / 2, 300, 94);
      sendButton.setBounds(width - 58, height - 32, 54, 24);
      helpButton.setBounds(width - 30, 0, 25, 24);
      submitButton.setBounds(width - 115, 0, 80, 24);
      deleteButton.setBounds(width - 160, 0, 45, 24);
      anonCheck.setBounds(170, height - 93, 200, 20);
      signCheck.setBounds(10, height - 93, 160, 20);
      super.setBounds(x, y, width, height);
   }

   void buildPanel() {
      popup = new BasePanel();
      popup.setListener(this);
      popup.setModal(true);
      popup.add(resultLine1 = new Label(2));
      resultLine1.setBounds(2, 4, 295, 20);
      popup.add(resultLine2 = new Label(2));
      resultLine2.setBounds(2, 23, 295, 20);
      popup.add(resultLine3 = new Label(2));
      resultLine3.setBounds(2, 42, 295, 20);
      popup.add(closeButton = new ActionButton(decode("")));
      closeButton.setBounds(85, 65, 120, 24);
      popup.setVisible(false);
      popup.addKeyListener(this);
      add(popup);
   }

   void applyTheme() {
      setBackground(Theme.palette[0]);
      setIcon(Theme.smallIcons[0]);
      popup.setBackground(Theme.palette[16]);
      anonCheck.setImage(Theme.bullets);
      anonCheck.setForeground(Theme.palette[24]);
      anonCheck.setBackground(Theme.palette[0]);
      signCheck.setImage(Theme.bullets);
      signCheck.setForeground(Theme.palette[24]);
      signCheck.setBackground(Theme.palette[0]);
      closeButton.setForeground(Theme.palette[27]);
      closeButton.setImage(Theme.buttonSkin);
      resultLine1.setFont(TextUtils.getFont(0, 1, 1));
      resultLine1.setForeground(Theme.palette[19]);
      resultLine1.setBackground(Theme.palette[16]);
      resultLine2.setFont(TextUtils.getFont(0, 1, 1));
      resultLine2.setForeground(Theme.palette[19]);
      resultLine2.setBackground(Theme.palette[16]);
      resultLine3.setFont(TextUtils.getFont(0, 1, 1));
      resultLine3.setForeground(Theme.palette[19]);
      resultLine3.setBackground(Theme.palette[16]);
      sendButton.setIcon(Theme.wideBars);
      helpButton.setForeground(Theme.palette[27]);
      helpButton.setImage(Theme.buttonSkin);
      submitButton.setForeground(Theme.palette[27]);
      submitButton.setImage(Theme.buttonSkin);
      deleteButton.setForeground(Theme.palette[27]);
      deleteButton.setImage(Theme.buttonSkin);
   }

// XOR-decodes an obfuscated string literal
private static String decode(String str) {
   final int KEY_LENGTH = 5;
   char cipher[] = new char[] {
      0x21, 0x52, 0x41, 0x52, 0x0A
   };
   char text[] = str.toCharArray();
   int length = text.length;

   for (int i=0 ; i < length ; i++) {
      text[i] = (char)(text[i] ^ cipher[i % KEY_LENGTH]);
   }
   return new String(text);
}
}
