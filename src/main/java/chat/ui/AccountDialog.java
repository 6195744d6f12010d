package chat.ui;

import app.client.ActionButton;
import app.client.ArrowButton;
import app.client.BaseDialog;
import app.client.BasePanel;
import app.client.ButtonGroup;
import app.client.Callback;
import app.client.DialogCloser;
import app.client.ImageCanvas;
import app.client.Label;
import app.client.OptionButton;
import app.client.TextInput;
import app.client.TextUtils;
import codec.Codec;
import app.session.ByteTextDecoder;
import app.session.ChannelList;
import unnamed.INTChat;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * Settings dialog with tabbed pages.  The last page holds the account data (password, e-mail address and phone
 * number); a phone number can be bound to the account.
 * <p/>
 * Account settings arrive as four fields: e-mail address, phone number, a timestamp and an encoded settings string.
 */

class AccountDialog extends BaseDialog implements ItemListener, TextListener
{
    /**
     *  Related components.
     */

    AppHost app;

    /**
     *  Tab pages.
     */

    OptionButton[] tabButtons;
    BasePanel[] tabPanels;
    final String[] tabTitles = {decodeText(""), decodeText(""), decodeText(""), decodeText(""), decodeText("")};
    final int tabIndexFirst = 0;
    final int tabIndexSecond = 1;
    final int tabIndexThird = 2;
    final int tabIndexFourth = 3;
    final int tabIndexFifth = 4;
    int currentTab = tabIndexFirst;

    /**
     *  Panels.
     */
    BasePanel notesPanel;
    BasePanel countPanel;
    BasePanel dialogPanel;
    
    /**
     *  Dialogs.
     */

    Dialog dialog;

    /**
     *  Buttons.
     */

    ArrowButton countUpButton, countDownButton;

    /**
     *  Boxes.
     */

    Choice imageChoice, colorChoice, sizeChoice;
    Choice familyChoice, textColorChoice;

    /**
     *  Canvas.
     */

    ImageCanvas previewCanvas, colorSwatch;

    /**
     *  Labels.
     */

    Label countLabel;
    Label statusLabel, extraLabel;
    Label passwordLabel, confirmLabel, repeatLabel, emailTitleLabel;
    Label phoneTitleLabel, codeTitleLabel, codeHintLabel, titleLabel;
    Label numberLabel, plainLabel, spareLabel, reserveLabel;
    Label sizeTitleLabel, headerLabel;
    Label textColorTitleLabel, textStyleTitleLabel, familyTitleLabel;
    Label boldLabel, italicLabel, underlineLabel;
    
    /**
     *  Text fields.
     */

    TextInput confirmField, passwordField, repeatField;
    TextInput phoneField, emailField, searchField;
    TextInput codeField;

    /**
     *  Action buttons.
     */

    ActionButton okButton, saveButton, cancelButton, helpButton;
    ActionButton activateButton, unbindButton, changeButton, jsButton;
    ActionButton confirmCodeButton, cancelCodeButton;

    /**
     *  Callback boxes.
     */

    Callback soundBox, queueBox, vibrateBox;
    Callback enableBox;
    Callback syncBox, embedUserListBox, privateWindowsBox;
    Callback compactBox, highlightBox, noColorsBox, statusLinesBox;
    Callback boldBox;
    Callback limitPrivateBox, joinLinesBox;
    Callback hiddenBox, noIconsBox, noImagesBox;
    Callback boldFlagBox, italicBox, underlineBox;

    /**
     *  Settings flags.
     */
    boolean soundOn = true, queueOn = false, vibrateOn = true;
    boolean bound = false;
    boolean syncOn = false, embedUserListOn = false, privateWindowsOn = false, compactOn = false, highlightOn = true, noColorsOn = false, statusLinesOn = false;
    boolean boldOn = false, limitPrivateOn = false, joinLinesOn = true, hiddenOn = false, noIconsOn = false, noImagesOn = false;
    private String lastSettings = "";
    boolean away = false; // set when the server reports this user away (141)

    int level = -1;
    final String emptyText = decodeText("");
    String lastEmail = "", lastPhone = "";
    boolean phoneBound = false;
    int maxPrivate = 3, colorIndex = 0;
    public byte textColorIndex = 0;
    public byte familyIndex = 0;
    public boolean boldFlag = false, italicFlag = false, underlineFlag = false;
    public byte sizeIndex = 1;

    /**
     *  When saving with the account page enabled, the password, e-mail and phone fields are checked first.
     *  When saving, the values of the controls are then applied and changes are sent to the server; otherwise
     *  the controls are reset to the stored values.
     *  @return false if the check failed
     */
    boolean validateAndSave(boolean rerun)
    {
        boolean c = Theme.controlFlag != 0;
        setStatus(null);
        if(rerun && enableBox.isChecked())
        {
            boolean valid = false;
            checks:
            {
                // ensure the password is not blank
                if(passwordField.getText().equals(""))
                {
                    markInvalid(passwordLabel);
                    passwordField.requestFocus();
                    if(!c)
                        break checks;
                } // ensure the passwords match
                if(!passwordField.getText().equals(repeatField.getText()))
                {
                    markInvalid(repeatLabel);
                    repeatField.requestFocus();
                    if(!c)
                        break checks;
                } // ensure the email looks valid
                if(emailField.getText().indexOf('@') < 1 ||
                        emailField.getText().indexOf('@') > emailField.getText().length() - 2)
                {
                    markInvalid(emailTitleLabel);
                    emailField.requestFocus();
                    if(!c)
                        break checks;
                } // ensure the phone looks valid
                if(phoneField.getText().length() > 0 && phoneField.getText().length() < 9)
                {
                    markInvalid(phoneTitleLabel);
                    phoneField.requestFocus();
                    if(c)
                        valid = true;
                } else
                    valid = true;
            }
            // a changed password needs the current one
            if(valid && !passwordField.getText().equals(app.password))
            {
                // ensure the confirmation password is correct
                if(!confirmField.getText().equals(app.password))
                {
                    markInvalid(confirmLabel);
                    confirmField.requestFocus();
                    valid = false;
                    if(c)
                        confirmField.setText("");
                } else confirmField.setText("");
            }
            if(!valid)
            {
                tabButtons[tabIndexFifth].setSelected(true);
                handleAction(tabButtons[tabIndexFifth]);
                return valid;
            }
        }
        if(app.painted)
            styleComponents(notesPanel);
        if(rerun){
            String target = searchField.getText();
            if(hiddenBox.isChecked() && target.length() == 0)
                hiddenBox.setChecked(false);
            hiddenOn = hiddenBox.isChecked();
            // fetch the named image
            if(hiddenOn)
            {
                setStatus(decodeText(""));
                Image icon = app.chatApplet
                        .downloadImage(Theme.skinUrl + target + decodeText(""));
                if(icon != null)
                {
                    Theme.addRequest(target, target, icon, null);
                    imageChoice.add(target);
                    imageChoice.select(imageChoice.getItemCount() - 1);
                    if(c)
                        setStatus(decodeText(""));
                } else
                    setStatus(decodeText(""));
            }
            if(app.mode != imageChoice.getSelectedIndex())
                app.setMode(imageChoice.getSelectedIndex());
            ByteTextDecoder req = app.connection.findChannel(ChannelList.ANY_CHANNEL);
            if(req == null)
                app.print(decodeText(""), true);

            if (soundOn != soundBox.isChecked())
                soundOn = soundBox.isChecked();
            if (queueOn != queueBox.isChecked())
                queueOn = queueBox.isChecked();
            if (vibrateOn != vibrateBox.isChecked())
                vibrateOn = vibrateBox.isChecked();
            if (boldOn != boldBox.isChecked())
                boldOn = boldBox.isChecked();
            if (joinLinesOn != joinLinesBox.isChecked())
                joinLinesOn = joinLinesBox.isChecked();

            int shown = familyChoice.getSelectedIndex();
            if (familyIndex != (byte)shown)
                familyIndex = (byte)shown;
            boldFlag = boldFlagBox.isChecked();
            italicFlag = italicBox.isChecked();
            underlineFlag = underlineBox.isChecked();

            shown = sizeChoice.getSelectedIndex();
            if (sizeIndex != (byte)shown)
                sizeIndex = (byte)shown;

            // store the new password if it's changed
            if(enableBox.isChecked() && !app.password.equals(passwordField.getText()))
            {
                bound = enableBox.isChecked();
                app.password = passwordField.getText();
                if (req != null)
                    req.send('\b', "" + '\0' + AppHost.scrambler.derive(req.keyBytes, app.password));
                if(level == 0)
                    level = 1;
            }
            if (textColorIndex != (byte)textColorChoice.getSelectedIndex())
                textColorIndex = (byte)textColorChoice.getSelectedIndex();

            // update name color (leaves a spot open for no color)
            if(colorIndex != colorChoice.getSelectedIndex())
            {
                colorIndex = colorChoice.getSelectedIndex();
                app.connection.broadcastText('\u0002', "" + (char)(colorIndex + 1), ChannelList.ALL_CHANNELS);
            }

            // update sync mode
            if(syncOn != syncBox.isChecked())
            {
                syncOn = syncBox.isChecked();
                for(int i = 0; i < app.tabs.size(); i++)
                    ((Deck)app.tabs.elementAt(i)).view.refresh();
            }

            // update compact mode
            if(compactBox.isChecked() != compactOn)
            {
                compactOn = compactBox.isChecked();
                app.memberPanel.repaint();
                for(int k = 0; k < app.tabs.size(); k++)
                    ((Deck)app.tabs.elementAt(k)).titleBar.setVisible(!compactOn);
            }

            if(noColorsBox.isChecked() != noColorsOn || highlightBox.isChecked() != highlightOn || noIconsBox.isChecked() != noIconsOn ||
                    noImagesBox.isChecked() != noImagesOn)
            {
                highlightOn = highlightBox.isChecked();
                noColorsOn = noColorsBox.isChecked();
                noImagesOn = noImagesBox.isChecked();
                noIconsOn = noIconsBox.isChecked();
                for(int l = 0; l < app.tabs.size(); l++)
                {
                    Deck d2 = (Deck)app.tabs.elementAt(l);
                    d2.view.setOptions(noColorsOn == false, noIconsOn == false, noImagesOn == false);
                    d2.view.highlight = highlightOn;
                }
            }

            // store new email
            if(!lastEmail.equals(emailField.getText()) && req != null)
            {
                lastEmail = emailField.getText();
                if(req != null)
                    req.send('\b', "" + '\u0003'
                            + TextUtils.packInt(lastEmail.length() + 1) + lastEmail + '\0');
            }

            // store new phone
            if(!lastPhone.equals(phoneField.getText()))
            {
                String verdict = app.chatApplet
                        .getHTMLPage(decodeText("")
                                + app.nextNonce() + decodeText("") + phoneField.getText(), INTChat.ADDR_BASE_CODE);
                if(verdict.length() != 0 && verdict.charAt(0) != '0' || c)
                {
                    // accept the phone
                    lastPhone = phoneField.getText();
                    phoneBound = verdict.charAt(0) == '2';
                }
                setPhone(lastPhone, phoneBound);
            }

            privateWindowsOn = privateWindowsBox.isChecked();
            embedUserListOn = embedUserListBox.isChecked();
            statusLinesOn = statusLinesBox.isChecked();
            limitPrivateOn = limitPrivateBox.isChecked();
            String settings = buildSettingsCode();
            // update settings
            if(!settings.equals(lastSettings) && level > 0)
            {
                lastSettings = settings;
                if(req != null)
                    req.send('\b', "" + '\u0001' + TextUtils
                            .packInt(lastSettings.length() + 1) + lastSettings + '\0');
            }
            if(!c)
                return true;
        }
        // revert the controls to the stored data
        passwordField.setText(app.password);
        repeatField.setText(app.password);
        confirmField.setText("");
        emailField.setText(lastEmail);
        phoneField.setText(lastPhone);
        statusLinesBox.setChecked(statusLinesOn);
        soundBox.setChecked(soundOn);
        joinLinesBox.setChecked(joinLinesOn);
        queueBox.setChecked(queueOn);
        vibrateBox.setChecked(vibrateOn);
        if(colorIndex < colorChoice.getItemCount())
            colorChoice.select(colorIndex);
        colorChoice.setForeground(TextUtils.palette[colorIndex]);
        syncBox.setChecked(syncOn);
        embedUserListBox.setChecked(embedUserListOn);
        privateWindowsBox.setChecked(privateWindowsOn);
        boldBox.setChecked(boldOn);
        limitPrivateBox.setChecked(limitPrivateOn);
        countPanel.setVisible(limitPrivateOn);
        countLabel.setText(String.valueOf(maxPrivate));
        compactBox.setChecked(compactOn);
        highlightBox.setChecked(highlightOn);
        noColorsBox.setChecked(noColorsOn);
        noIconsBox.setChecked(noIconsOn);
        noImagesBox.setChecked(noImagesOn);
        imageChoice.select(app.mode);
        previewCanvas.setImage(Theme.getThumbnail(app.mode));
        hiddenBox.setChecked(hiddenOn);
        enableBox.setChecked(bound);
        handleAction(enableBox);
        handleAction(limitPrivateBox);
        setPhone(lastPhone, phoneBound);
        familyChoice.select(familyIndex);
        textColorChoice.select(textColorIndex);
        textColorChoice.setForeground(TextUtils.palette[textColorIndex]);
        boldFlagBox.setChecked(boldFlag);
        italicBox.setChecked(italicFlag);
        underlineBox.setChecked(underlineFlag);
        sizeChoice.select(sizeIndex);
        
        return true;
    }

    /**
     *  Build the encoded string representing the current selections for settings.
     */
    String buildSettingsCode()
    {
        boolean c = Theme.controlFlag != 0;
        int settings = textColorIndex << 4 | colorIndex;
        String output = "" + (char)app.mode + (char)settings;
        String checked = "";
        boolean flags[] = new boolean[16];
        flags[0] = soundOn;
        flags[1] = queueOn;
        flags[2] = vibrateOn;
        flags[3] = syncOn;
        flags[4] = embedUserListOn;
        flags[5] = privateWindowsOn;
        flags[6] = compactOn;
        flags[7] = highlightOn;
        flags[8] = noColorsOn;
        flags[9] = statusLinesOn;
        flags[11] = boldOn;
        flags[12] = limitPrivateOn;
        flags[13] = joinLinesOn;
        flags[14] = noIconsOn;
        flags[15] = noImagesOn;
        if(c)
            BasePanel.flag = !BasePanel.flag;
        for(int i = 0; i < flags.length; i++)
            checked += flags[i] ? '1' : '0';
        int encoding = Integer.parseInt(checked, 2);
        output += TextUtils.packInt(encoding);
        output += (char)app.colorIndex;
        output += (char)maxPrivate;
        String info = app.roomTree.serialize();
        output += (char)(info.length() / 2);
        output += info;
        // bold, italic and underline flags, font family in bits 3-5, size from bit 6
        int slashes = boldFlag ? 1 : 0;
        slashes = (byte)(slashes << 1);
        if(italicFlag)
            slashes |= 1;
        slashes = (byte)(slashes << 1);
        if(underlineFlag)
            slashes |= 1;
        slashes = slashes | familyIndex << 3 | sizeIndex << 6;
        output += (char)slashes;
        return Codec.encode(output);
    }

    /**
     *  Load settings from a parameter.
     */
    void loadSettings(String data)
    {
        boolean c = Theme.controlFlag != 0;
        // parse the elements
        phoneBound = data.charAt(0) != '\0';
        String values[] = TextUtils.splitOn(data.substring(4), '\0');
        if(values.length != 4)
        {
            System.out.println(decodeText(""));
            return;
        }
        lastEmail = values[0];
        lastPhone = values[1];
        if(values[2].length() > 0)
        {
            app.lastStamp = Long.parseLong(values[2]);
            if(c)
                app.lastStamp = 1L;
        } else
            app.lastStamp = 1L;
        if(values[3].length() > 0)
        {
            // extract the retained settings
            String settings = Codec.decode(values[3]);
            char image = settings.charAt(0);
            if(image >= imageChoice.getItemCount())
                image = '\0';
            if(app.mode != image)
                app.setMode(image);
            char colors = settings.charAt(1);
            colorIndex = colors & 0xf;
            textColorIndex = (byte)(colors >> 4);
            if(textColorIndex >= textColorChoice.getItemCount())
                textColorIndex = 0;

            // 16 flags are packed into two characters
            boolean flags[] = TextUtils.toBitArray(settings.substring(2, 4));
            soundOn = flags[0];
            queueOn = flags[1];
            vibrateOn = flags[2];
            syncOn = flags[3];
            embedUserListOn = flags[4];
            privateWindowsOn = flags[5];
            compactOn = flags[6];
            highlightOn = flags[7];
            noColorsOn = flags[8];
            statusLinesOn = flags[9];
            boldOn = flags[11];
            limitPrivateOn = flags[12];
            joinLinesOn = flags[13];
            noIconsOn = flags[14];
            noImagesOn = flags[15];
            int len = settings.length();
            char cardCount = '\0';
            if(len > 4)
                app.colorIndex = settings.charAt(4);
            if(len > 5)
                maxPrivate = settings.charAt(5);
            if(len > 6)
            {
                cardCount = settings.charAt(6);
                for(int i = 7; i < 7 + 2 * cardCount; i += 2)
                {
                    if(i > len)
                        break;
                    app.roomTree.duplicateById(TextUtils.readInt(settings, i, 2));
                }
            }
            if(len > 7 + cardCount * 2)
            {
                char format = settings.charAt(7 + cardCount * 2);
                boldFlag = (format >> 2 & 1) == 1;
                italicFlag = (format >> 1 & 1) == 1;
                underlineFlag = (format & 1) == 1;
                familyIndex = (byte)(format >> 3 & 7);
                if(familyIndex < 0 || familyIndex > 7)
                    familyIndex = 7;
                sizeIndex = (byte)(format >> 6);
                if(sizeIndex < 0 || sizeIndex > 3)
                    sizeIndex = 0;
            }
        }
        validateAndSave(false);
    }

    /**
     *  Load the default settings.
     */
    void loadDefaults()
    {
        loadSettings(decodeText(""));
    }

    void styleComponents(BasePanel component)
    {
        component.setBackground(Theme.palette[22]);
        Component contents[] = component.getComponents();
        for(int i = 0; i < contents.length; i++)
        {
            // only the matching cast succeeds for each component
            try
            {
                ((Label) contents[i]).setForeground(Theme.palette[24]);
                ((Label) contents[i]).setBackground(Theme.palette[22]);
            } catch(Exception label)
            {
            }
            try
            {
                ((Callback) contents[i]).setImage(Theme.bullets);
                ((Callback) contents[i]).setPadding(0, 5);
                ((Callback) contents[i]).setForeground(Theme.palette[24]);
                ((Callback) contents[i]).setBackground(Theme.palette[22]);
                ((Callback) contents[i]).setFont(TextUtils.getFont(0, 0, 0));
            } catch(Exception checkbox)
            {
            }
            try
            {
                ((ActionButton) contents[i]).setImage(new Image[][] {Theme.sliderLeft});
                ((ActionButton) contents[i]).setForeground(Theme.palette[27]);
            } catch(Exception button)
            {
            }
        }

    }

    void setStatus(String s)
    {
        statusLabel.setText(s);
        statusLabel.repaint();
    }

    public AccountDialog(AppHost app)
    {
        super(decodeText(""), false);

        this.app = app;
        setRect(70, 80, 410, 310);
        buildUi();
        setOffline(true);
    }

    public void itemStateChanged(ItemEvent event)
    {
        boolean c = Theme.controlFlag != 0;
        setStatus(null);
        if (event.getSource().equals(imageChoice)){
            previewCanvas.setImage(Theme.getThumbnail(imageChoice.getSelectedIndex()));
            hiddenBox.setChecked(false);
            if(!c)
                return;
        }
        if (event.getSource().equals(colorChoice)){
            colorChoice.setForeground(TextUtils.palette[colorChoice.getSelectedIndex()]);
            if(!c)
                return;
        }
        if (event.getSource().equals(textColorChoice))
            textColorChoice.setForeground(TextUtils.palette[textColorChoice.getSelectedIndex()]);
    }

    public void paint(Graphics g)
    {
        if(!isVisible())
            return;
        if(currentTab == tabIndexFifth)
        {
            confirmLabel.setVisible(!app.password.equals(""));
            confirmField.setVisible(!app.password.equals(""));
        } 

        Theme.drawFrame(g, Theme.frameEdgesB, 0, 24, width, height - 25);

        g.setColor(Theme.palette[21]);
        g.fillRect(0, 0, width, 24);
        g.setColor(Theme.palette[22]);
        g.fillRect(9, height - 42, width - 18, 33);

        g.setColor(Theme.palette[25]);
        g.drawLine(29, height - 40, width - 29, height - 40);
        g.setColor(Theme.palette[26]);
        g.drawLine(29, height - 39, width - 29, height - 39);

        super.paint(g);
    }

    /**
     *  Set the state of the Phone Number fields
     */
    void setPhone(String phone, boolean bound)
    {
        boolean c = Theme.controlFlag != 0;
        if (phone == null)
            bound = false;
        else if (!bound && phoneBound && lastPhone.equals(phone))
            bound = true;

        phoneBound = bound;
        activateButton.setVisible(!bound);
        unbindButton.setVisible(bound);
        changeButton.setVisible(bound);
        phoneField.setText(phone);
        phoneField.setVisible(!bound);
        dialog.setVisible(false);
        if(bound)
        {
            activateButton.setEnabled(phone.length() == 9);
            codeHintLabel.setText(decodeText("") + phone);
            codeTitleLabel.setText(decodeText(""));
            repaint();
            if(!c)
                return;
        }
        codeHintLabel.setText(decodeText(""));
        codeTitleLabel.setText(decodeText(""));
    }

    public void dispose()
    {
        for(int i = 0; i < tabPanels.length; i++)
            tabPanels[i].dispose();

        notesPanel.dispose();
        dialog.dispose();
        dialog = null;
        tabButtons = null;
        super.dispose();
    }

    void save()
    {
        // update the remote settings
        if(level > 0)
        {
            lastSettings = buildSettingsCode();
            app.connection.broadcastText('\b', String.valueOf('\u0001') + TextUtils
                    .packInt(lastSettings.length() + 1) + lastSettings + '\0', ChannelList.ANY_CHANNEL);
            if(Theme.controlFlag == 0) return;
        }
        // just pass through to the master application component
        app.showGuestPrompt();
    }

    /**
     *  Create the phone number dialog.
     */
    void buildDialog()
    {
        dialog = new Dialog(getOwner(), decodeText(""),
                true);
        dialog.setName(decodeText(""));
        dialog.setSize(300, 140);
        dialog.setResizable(false);
        dialog.addWindowListener(new DialogCloser(this));

        dialogPanel = new BasePanel();
        dialogPanel.setListener(this);
        dialogPanel.setSize(300, 120);

        dialogPanel.add(titleLabel = new Label(decodeText(""), 2));
        titleLabel.setBounds(0, 10, 295, 20);

        dialogPanel.add(numberLabel = new Label(decodeText(""), 1));
        numberLabel.setBounds(0, 35, 152, 20);

        dialogPanel.add(plainLabel = new Label(2));
        plainLabel.setBounds(0, 35, 295, 20);

        dialogPanel.add(codeField = new TextInput(false));
        codeField.setBounds(155, 35, 90, 22);
        codeField.addTextListener(this);
        codeField.digitsOnly = true;
        codeField.maxLength = 9;

        dialogPanel.add(confirmCodeButton = new ActionButton(decodeText("")));
        confirmCodeButton.setBounds(75, 65, 70, 24);

        dialogPanel.add(cancelCodeButton = new ActionButton(decodeText("")));
        cancelCodeButton.setBounds(145, 65, 70, 24);

        dialog.add(dialogPanel);
    }

    public void handleAction(Component event)
    {
        boolean c = Theme.controlFlag != 0;
        if (event == okButton){
            if (validateAndSave(true))
                setVisible(false);
            if(!c) return;
        }
        if (event == cancelButton){
            if (validateAndSave(false))
                setVisible(false);
            if(!c) return;
        }
        if (event == saveButton){
            validateAndSave(true);
            if(!c) return;
        }
        if (event == enableBox){
            passwordField.setVisible(enableBox.isChecked());
            notesPanel.setVisible(enableBox.isChecked());
            if(!c) return;
        }
        if (event == helpButton){
            app.chatApplet.openHelp(decodeText("") + currentTab);
            if(!c) return;
        }
        if (event == privateWindowsBox){
            embedUserListBox.setChecked(false);
            if(!c) return;
        }
        if (event == embedUserListBox){
            privateWindowsBox.setChecked(false);
            if(!c) return;
        }
        if (event == queueBox){
            vibrateBox.setChecked(false);
            if(!c) return;
        }
        if (event == vibrateBox){
            queueBox.setChecked(false);
            if(!c) return;
        }
        if (event == limitPrivateBox){
            countPanel.setVisible(limitPrivateBox.isChecked());
            if(!c) return;
        }
        if (event == countDownButton){
            countLabel.setText("" + (maxPrivate > 1 ? --maxPrivate : 1));
            if(!c) return;
        }
        if (event == countUpButton){
            countLabel.setText("" + (maxPrivate < 20 ? ++maxPrivate : 20));
            if(!c) return;
        }
        if (event == activateButton)
        {
            if (!phoneBound && validateAndSave(true)){
                // perform verification (have the server send a message)
                app.chatApplet.openInfoPhoneActivateWindow(phoneField.getText(),
                        Codec.encode(app.asciiNick));
            }
            if(!c) return;
        }
        if (event == jsButton){
            String[] params = new String[1];
            params[0] = app.nextNonce();
            app.chatApplet.jsFunction(decodeText(""), params);
            if(!c) return;
        }
        if (event != hiddenBox){
            if (event == changeButton){
                showPhoneDialog(true);
                if(!c) return;
            }
            if (event == unbindButton){
                showPhoneDialog(false);
                if(!c) return;
            }
            if (event == confirmCodeButton){
                setPhone(codeField.getText(), false);
                if(!c) return;
            }
            if (event == cancelCodeButton){
                dialog.setVisible(false);
                if(!c) return;
            }
            int i = 0;
            do
            {
                if(event == tabButtons[i])
                {
                    selectTab(i);
                    if(!c) return;
                }
            } while(++i < 6);
        }
    }

    void refresh()
    {
        imageChoice.select(app.mode);
        previewCanvas.setImage(Theme.getThumbnail(app.mode));
        setBackground(Theme.palette[21]);
        setIcon(Theme.smallIcons[0]);
        hiddenBox.setPadding(10, 4);
        styleComponents(countPanel);
        styleComponents(notesPanel);
        styleComponents(dialogPanel);
        for(int i = 0; i < tabPanels.length; i++)
            styleComponents(tabPanels[i]);

        countUpButton.setIcon(new Image[] {Theme.radioImages[0], Theme.radioImages[0],
                Theme.radioImages[0]});
        countDownButton.setIcon(new Image[] {Theme.radioImages[1], Theme.radioImages[1],
                Theme.radioImages[1]});
        Component contents[] = getComponents();
        for(int j = 0; j < contents.length; j++){
            try{
                ((OptionButton)contents[j]).setImages(Theme.optionSkin, Theme.optionSelectedSkin);
                ((OptionButton)contents[j]).setForeground(Theme.palette[23]);
            }
            catch(Exception optionbutton){
            }
            try
            {
                ((ActionButton)contents[j]).setImage(Theme.buttonSkin);
                ((ActionButton)contents[j]).setForeground(Theme.palette[27]);
            }catch(Exception button){
            }

        }
        helpButton.setImage(Theme.buttonSkin);
        tabPanels[currentTab].repaint();
        repaint();

    }

    /**
     *  Show the page of the given tab.
     */
    void selectTab(int tab)
    {
        for(int i = 0; i < tabPanels.length; i++)
            tabPanels[i].setVisible(tab == i);
        tabButtons[tab].setSelected(true);
        currentTab = tab;
        if(currentTab == tabIndexFifth)
        {
            confirmLabel.setVisible(!app.password.equals(""));
            confirmField.setVisible(!app.password.equals(""));
        }
    }

    public void showMessage(String s)
    {
        dialog.setVisible(false);
        if(!s.equals(decodeText("")))
            super.showMessage(s);
    }

    /**
     *  Fill the image list again from the loaded images.
     */
    void reloadImages()
    {
        imageChoice.removeAll();
        for(int i = 0; i < Theme.requests.size(); i++)
            imageChoice.add(((ImageRequest)Theme.requests.elementAt(i)).label);
        if(app.mode < imageChoice.getItemCount())
            imageChoice.select(app.mode);
    }

    /**
     *  Lock the settings fields on startup
     */
    void setOffline(boolean flag)
    {
        colorChoice.setEnabled(!flag);
        imageChoice.setEnabled(!flag);
        enableBox.setEnabled(!flag);
    }

    private void buildUi()
    {
        tabPanels = new BasePanel[tabTitles.length];
        for(int i = 0; i < tabTitles.length; i++)
        {
            tabPanels[i] = new BasePanel();
            tabPanels[i].setListener(this);
        }

        notesPanel = new BasePanel();
        notesPanel.setListener(this);

        // set up the buttons that control which page is displayed
        ButtonGroup cg = new ButtonGroup();
        tabButtons = new OptionButton[6];
        for(int i = 0; i < tabTitles.length; i++){
            add(tabButtons[i] = new OptionButton(cg, i == 0));
            tabButtons[i].setBounds(10 + 60 * i, 5, 60, 24);
            tabButtons[i].setLabel(tabTitles[i]);
        }
        // action buttons
        add(okButton = new ActionButton(decodeText("")));
        add(saveButton = new ActionButton(decodeText("")));
        add(cancelButton = new ActionButton(decodeText("")));
        add(helpButton = new ActionButton(""));
        helpButton.setBounds(370, 3, 25, 24);

        // page 1
        tabPanels[tabIndexFirst].add(soundBox = new Callback(null, true));
        soundBox.setBounds(20, 15, 330, 24);
        soundBox.setLabel(decodeText(""));

        tabPanels[tabIndexFirst].add(statusLinesBox = new Callback(null, false));
        statusLinesBox.setBounds(20, 40, 330, 24);
        statusLinesBox.setLabel(decodeText(""));

        tabPanels[tabIndexFirst].add(joinLinesBox = new Callback(null, true));
        joinLinesBox.setBounds(20, 65, 330, 24);
        joinLinesBox.setLabel(decodeText(""));

        Label colorLabel;
        tabPanels[tabIndexFirst].add(colorLabel = new Label(decodeText("")));
        colorLabel.setBounds(20, 100, 100, 20);

        tabPanels[tabIndexFirst].add(colorChoice = new Choice());
        for(int clr = 0; clr < TextUtils.colorNames.length - 2; clr++){
            colorChoice.add(TextUtils.colorNames[clr]);
        }
        colorChoice.setBounds(100, 100, 150, 20);
        colorChoice.addItemListener(this);

        String systemInfo;
        try
        {
            systemInfo = System.getProperty(decodeText("")) + decodeText("")
                    + System.getProperty(decodeText(""));
        }
        catch(Exception e)
        {
            systemInfo = decodeText("");
        }
        Label systemInfoLabel;
        tabPanels[tabIndexFirst].add(systemInfoLabel = new Label(decodeText("") + systemInfo));
        systemInfoLabel.setBounds(20, 160, 330, 20);

        // page 2: image selection
        Label chooseImageLabel;
        tabPanels[tabIndexSecond].add(chooseImageLabel = new Label(decodeText("")));
        chooseImageLabel.setBounds(20, 18, 100, 20);

        tabPanels[tabIndexSecond].add(imageChoice = new Choice());
        imageChoice.setBounds(20, 40, 130, 20);
        imageChoice.addItemListener(this);
        tabPanels[tabIndexSecond].add(previewCanvas = new ImageCanvas());
        previewCanvas.setBounds(160, 20, 200, 140);
        hiddenBox = new Callback(null, false);
        searchField = new TextInput(false);
        tabPanels[tabIndexSecond].add(hiddenBox);
        hiddenBox.setVisible(false);

        tabPanels[tabIndexSecond].add(statusLabel = new Label(null, 2));
        statusLabel.setBounds(0, 165, 390, 20);

        // page 3: text style
        tabPanels[tabIndexThird].add(headerLabel = new Label(decodeText("")));
        headerLabel.setFont(TextUtils.getFont(0, 1, 0));
        headerLabel.setBounds(8, 10, 110, 15);


        tabPanels[tabIndexThird].add(familyTitleLabel = new Label(decodeText("")));
        familyTitleLabel.setBounds(14, 27, 100, 12);

        tabPanels[tabIndexThird].add(familyChoice = new Choice());
        for(int i = 0; i < TextUtils.fontFamilies.length; i++)
            familyChoice.add(TextUtils.fontFamilies[i]);
        familyChoice.setBounds(15, 39, 120, 20);
        familyChoice.addItemListener(this);

        tabPanels[tabIndexThird].add(textColorTitleLabel = new Label(decodeText("")));
        textColorTitleLabel.setBounds(14, 64, 100, 12);

        tabPanels[tabIndexThird].add(textColorChoice = new Choice());
        for(int i = 0; i < TextUtils.colorNames.length; i++)
            textColorChoice.add(TextUtils.colorNames[i]);
        textColorChoice.setBounds(15, 76, 120, 20);
        textColorChoice.addItemListener(this);

        tabPanels[tabIndexThird].add(textStyleTitleLabel = new Label(decodeText("")));
        textStyleTitleLabel.setBounds(14, 101, 100, 12);

        tabPanels[tabIndexThird].add(boldFlagBox = new Callback("", null, false));
        boldFlagBox.setBounds(15, 113, 12, 20);

        tabPanels[tabIndexThird].add(boldLabel = new Label(""));
        boldLabel.setFont(TextUtils.getFont(0, 1, 0));
        boldLabel.setBounds(27, 116, 10, 15);

        tabPanels[tabIndexThird].add(italicBox = new Callback("", null, false));
        italicBox.setBounds(55, 113, 12, 20);

        tabPanels[tabIndexThird].add(italicLabel = new Label(""));
        italicLabel.setFont(TextUtils.getFont(0, 2, 0));
        italicLabel.setBounds(67, 116, 10, 15);

        tabPanels[tabIndexThird].add(underlineBox = new Callback("", null, false));
        underlineBox.setFont(TextUtils.getFont(0, 3, 0));
        underlineBox.setBounds(95, 113, 12, 20);

        tabPanels[tabIndexThird].add(underlineLabel = new Label(""));
        underlineLabel.setUnderline(true);
        underlineLabel.setBounds(107, 113, 10, 20);

        tabPanels[tabIndexThird].add(sizeTitleLabel = new Label(decodeText("")));
        sizeTitleLabel.setBounds(14, 136, 100, 12);

        tabPanels[tabIndexThird].add(sizeChoice = new Choice());
        for(int i = 0; i < TextUtils.fontSizes.length; i++)
            sizeChoice.add(String.valueOf(TextUtils.fontSizes[i]));
        sizeChoice.setBounds(15, 148, 120, 20);
        sizeChoice.addItemListener(this);

        // separator line
        tabPanels[tabIndexThird].add(colorSwatch = new ImageCanvas());
        colorSwatch.setBackground(Color.black);
        colorSwatch.setForeground(Color.black);
        colorSwatch.setBounds(144, 15, 2, 170);

        tabPanels[tabIndexThird].add(syncBox = new Callback(decodeText(""), null, false));
        syncBox.setBounds(155, 15, 330, 24);

        tabPanels[tabIndexThird].add(noColorsBox = new Callback(decodeText(""), null, false));
        noColorsBox.setBounds(155, 40, 345, 24);

        tabPanels[tabIndexThird].add(highlightBox = new Callback(decodeText(""), null, true));
        highlightBox.setBounds(155, 65, 330, 24);

        tabPanels[tabIndexThird].add(compactBox = new Callback(decodeText(""), null, false));
        compactBox.setBounds(155, 90, 330, 24);

        tabPanels[tabIndexThird].add(noIconsBox = new Callback(decodeText(""), null, false));
        noIconsBox.setBounds(155, 115, 330, 24);

        tabPanels[tabIndexThird].add(noImagesBox = new Callback(decodeText(""), null, false));
        noImagesBox.setBounds(155, 140, 330, 24);

        // page 4
        tabPanels[tabIndexFourth].add(queueBox = new Callback(decodeText(""), null, false));
        queueBox.setBounds(20, 15, 330, 24);

        tabPanels[tabIndexFourth].add(vibrateBox = new Callback(decodeText(""), null, true));
        vibrateBox.setBounds(20, 40, 330, 24);

        tabPanels[tabIndexFourth].add(privateWindowsBox = new Callback(decodeText(""), null, false));
        privateWindowsBox.setBounds(20, 65, 330, 24);

        tabPanels[tabIndexFourth].add(embedUserListBox = new Callback(decodeText(""), null, false));
        embedUserListBox.setBounds(20, 90, 330, 24);

        tabPanels[tabIndexFourth].add(boldBox = new Callback(decodeText(""), null, false));
        boldBox.setBounds(20, 115, 330, 24);

        tabPanels[tabIndexFourth].add(limitPrivateBox = new Callback(decodeText(""), null, false));
        limitPrivateBox.setBounds(20, 140, 200, 24);
        countPanel = new BasePanel();
        countPanel.setListener(this);
        countPanel.add(countDownButton = new ArrowButton());
        countDownButton.setBounds(5, 6, 20, 24);
        countPanel.add(countLabel = new Label(String.valueOf(maxPrivate)));
        countLabel.setBounds(26, 1, 20, 16);
        countPanel.add(countUpButton = new ArrowButton());
        countUpButton.setBounds(46, 6, 20, 24);
        countPanel.setBounds(230, 140, 66, 24);
        tabPanels[tabIndexFourth].add(countPanel);

        // page 5: account
        tabPanels[tabIndexFifth].add(enableBox = new Callback(decodeText(""), null, false));
        enableBox.setBounds(20, 15, 330, 24);

        notesPanel.setBounds(20, 40, 345, 200);
        tabPanels[tabIndexFifth].add(notesPanel);

        // row 1: current password
        notesPanel.add(confirmField = new TextInput(true));
        confirmField.setBounds(190, 0, 150, 20);

        notesPanel.add(confirmLabel = new Label(decodeText(""), 1));
        confirmLabel.setBounds(0, 0, 105, 20);

        // row 2: password
        notesPanel.add(passwordField = new TextInput(true));
        passwordField.setBounds(190, 22, 150, 20);

        notesPanel.add(passwordLabel = new Label(decodeText(""), 1));
        passwordLabel.setBounds(0, 22, 105, 20);

        // row 3: repeated password
        notesPanel.add(repeatField = new TextInput(true));
        repeatField.setBounds(190, 44, 150, 20);

        notesPanel.add(repeatLabel = new Label(decodeText(""), 1));
        repeatLabel.setBounds(0, 44, 105, 20);

        // row 4: e-mail
        notesPanel.add(emailTitleLabel = new Label(decodeText(""), 1));
        emailTitleLabel.setBounds(0, 66, 105, 20);

        notesPanel.add(emailField = new TextInput(false));
        emailField.maxLength = 60;
        emailField.setBounds(130, 66, 210, 20);

        // row 5: phone
        notesPanel.add(phoneTitleLabel = new Label(decodeText(""), 1));
        phoneTitleLabel.setBounds(0, 88, 105, 20);

        notesPanel.add(codeTitleLabel = new Label(decodeText(""), 1));
        codeTitleLabel.setBounds(0, 103, 105, 20);

        notesPanel.add(codeHintLabel = new Label(decodeText(""), 1));
        codeHintLabel.setBounds(110, 95, 80, 20);

        notesPanel.add(phoneField = new TextInput(false));
        phoneField.addTextListener(this);
        phoneField.digitsOnly = true;
        phoneField.maxLength = 9;
        phoneField.setBounds(190, 95, 82, 20);

        notesPanel.add(activateButton = new ActionButton(decodeText("")));
        activateButton.setBounds(275, 93, 65, 24);

        notesPanel.add(unbindButton = new ActionButton(decodeText("")));
        unbindButton.setBounds(275, 93, 65, 24);

        notesPanel.add(changeButton = new ActionButton(decodeText("")));
        changeButton.setBounds(207, 93, 65, 24);

        // row 6
        Label rowLabel;
        notesPanel.add(rowLabel = new Label(decodeText(""), 1));
        rowLabel.setBounds(0, 120, 105, 20);

        notesPanel.add(extraLabel = new Label(decodeText("")));
        extraLabel.setBounds(180, 120, 95, 20);

        notesPanel.add(jsButton = new ActionButton(decodeText("")));
        jsButton.setBounds(275, 118, 65, 24);

        // add each tab's panel
        for(int i = 0; i < tabTitles.length; i++)
            add(tabPanels[i]);

        // dialog
        buildDialog();
    }

    public void textValueChanged(TextEvent event)
    {
        boolean c = Theme.controlFlag != 0;
        if(event.getSource() == searchField)
        {
            setStatus(null);
            String target = searchField.getText();
            int dot = target.indexOf('.');
            if(dot > 0)
                target = target.substring(0, dot);
            searchField.setText(target);
            hiddenBox.setChecked(true);
            if(!c) return;
        }
        if(level != 0)
        {
            // is a verification code?
            if(event.getSource() == codeField)
            {
                String code = codeField.getText();
                confirmCodeButton.setEnabled(code.length() == 0 || code.length() == 9);
                if(!c) return;
            }
            // is a phone number?
            if(event.getSource() == phoneField)
                activateButton.setEnabled(phoneField.getText().length() == 9);
        }
    }

    /**
     *  Highlight a label of an invalid field.
     */
    void markInvalid(Label label)
    {
        if(app.painted)
            styleComponents(notesPanel);
        label.setForeground(Color.red);
    }

    public void setBounds(int x, int y, int width, int height)
    {
        Rectangle client = new Rectangle(9, 33, width - 18, height - 75);

        for(int i = 0; i < tabPanels.length; i++)
            tabPanels[i].setBounds(client);
        okButton.setBounds(72, height - 35, 85, 24);
        saveButton.setBounds(162, height - 35, 85, 24);
        cancelButton.setBounds(252, height - 35, 85, 24);

        super.setBounds(x, y, width, height);
    }

    void showPhoneDialog(boolean flag)
    {
        boolean c = Theme.controlFlag != 0;
        Rectangle r = getOwner().getBounds();
        dialog.setLocation(r.x + (r.width - 250) / 2, r.y + (r.height - 130) / 2);

        codeField.setVisible(flag);
        codeField.setText("");
        numberLabel.setVisible(flag);
        plainLabel.setVisible(!flag);
        if(flag)
        {
            titleLabel.setText(decodeText(""));
            dialog.setTitle(decodeText(""));
            if(c)
            {
                titleLabel.setText(decodeText(""));
                plainLabel.setText(decodeText(""));
                dialog.setTitle(decodeText(""));
            }
        } else
        {
            titleLabel.setText(decodeText(""));
            plainLabel.setText(decodeText(""));
            dialog.setTitle(decodeText(""));
        }
        dialog.setVisible(true);
    }

    public void resetStyle()
    {
        textColorIndex = 0;
        familyIndex = 0;
        boldFlag = italicFlag = underlineFlag = false;
        sizeIndex = 1;
    }

    void setMode(int mode, int mode2)
    {
        boolean c = Theme.controlFlag != 0;
        enableBox.setLabel(decodeText("") + INTChat.getServerHost() + decodeText(""));

        // higher modes offer more colors
        int extra = mode >= 3 ? 1 : mode == 2 ? 2 : 3;
        int clr = TextUtils.colorNames.length - extra;
        if(level == mode)
            return;

        level = mode;

        colorChoice.removeAll();
        for(int i = 0; i <= clr; i++)
            colorChoice.add(TextUtils.colorNames[i]);

        // keep the selected color if still available
        if(colorIndex < colorChoice.getItemCount())
        {
            colorChoice.select(colorIndex);
            if(c)
                colorChoice.select(colorIndex = 0);
        } else
            colorChoice.select(colorIndex = 0);
        colorChoice.setForeground(TextUtils.palette[colorChoice.getSelectedIndex()]);

        // handle phone number and password as necessary
        if(mode > 0)
        {
            passwordField.setText(app.password);
            repeatField.setText(app.password);
            confirmField.setText("");
            emailField.setText(lastEmail);
            setPhone(lastPhone, phoneBound);
            if(!c)
            {
                jsButton.setEnabled(level > 0);
                enableBox.setChecked(bound = mode > 0);
                handleAction(enableBox);
                return;
            }
        }
        phoneBound = false;
        passwordField.setText(null);
        repeatField.setText(null);
        confirmField.setText(null);
        emailField.setText(null);
        setPhone(null, false);

        jsButton.setEnabled(level > 0);
        enableBox.setChecked(bound = mode > 0);
        handleAction(enableBox);
    }

    private static String decodeText(String enc)
    {
        char c[] = enc.toCharArray();
        for(int i = 0, len = c.length; i < len; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 24;
                    break;
                default:
                    key = 77;
                    break;
            }
            c[i] = (char)(c[i] ^ key);
        }

        return new String(c);
    }
}
