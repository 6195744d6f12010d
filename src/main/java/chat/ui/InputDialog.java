package chat.ui;

import app.client.ActionButton;
import app.client.BasePanel;
import app.client.Label;
import app.client.TextInput;
import app.client.TextUtils;
import app.session.ByteTextDecoder;
import app.session.ChannelList;
import java.awt.Component;

// Input dialog showing a title label, a text field, and two buttons.
class InputDialog extends BasePanel {
    AppHost owner;
    ActionButton okButton, cancelButton;
    TextInput input;
    Label label, titleLabel;


	static final int MODE_FIND = 0;
    static final int MODE_INFO = 1;
    static final int MODE_FIND_ALL = 2;

    // Dialog title strings for each mode
    static final String[] titles = {
            decodeString(""), decodeString(""),
            decodeString("")
    };

    // Current dialog mode
    int mode = MODE_FIND;


    // Reconfigure the dialog for the selected mode:
    // update the title text and button label, then show the panel and focus the input.
    void openMode(int mode) {
        this.mode = mode;
        titleLabel.setText(titles[this.mode]);
        okButton.setText(this.mode == MODE_FIND ?
			decodeString("") : decodeString(""));
        setVisible(true);
        input.requestFocus();
    }

    	public InputDialog(AppHost owner) {
		this.owner = owner;
		buildControls();
    }

	
    void buildControls() {
        setEnabled(true);
        add(okButton = new ActionButton());
        okButton.setBounds(25, 57, 75, 24);
        add(cancelButton = new
                ActionButton(decodeString("")));
        cancelButton.setBounds(100, 57, 75, 24);
        add(input = new TextInput(false));
        input.setBounds(55, 29, 135, 22);
        add(label = new Label(decodeString("")));
        label.setBounds(10, 30, 60, 22);
        label.setFont(Theme.fonts[2]);
        add(titleLabel = new Label(2));
        titleLabel.setBounds(10, 3, 180, 22);
        titleLabel.setFont(Theme.fonts[2]);
    }

    public void handleAction(Component source) {int flag=Theme.controlFlag;
        if (source == cancelButton) { setVisible(false); if(flag==0)return;}
        String text = input.getText();
        String nameField = TextUtils.packInt(text.length() + 1) + TextUtils.toAscii(text) + '\0';     // 'V': the name as a field
        ByteTextDecoder decoder = null;
        // Use the decoder of the last deck whose tag is not 155
        for (int i = 0; i <
                owner.tabs.size(); i++) {
            Deck deck =
                    (Deck) owner.tabs.elementAt(i);
            if (deck.channelId
                    != 155)
                decoder = deck.session;
        }
        if (decoder
                == null)
            owner.
                    popupDialog.setMode(3);
        else 
        if (text.length() > 0) {
            if (owner.settings.level == 0)
                owner.showGuestPrompt();
            else if (mode == MODE_FIND) {
                decoder.send(
                        'V',
                        new StringBuffer().append(TextUtils.packInt(text.length() + 1))
                                .append(TextUtils.toAscii(text))
                                .append('\0').toString());
            }
            else if (mode == MODE_INFO) {
                owner.connection.broadcastText('\u0006', TextUtils.toAscii(text) + '\0', ChannelList.ANY_CHANNEL);
                if (flag != 0)
                    owner.connection.broadcastText('V', nameField, ChannelList.ANY_CHANNEL);
            } else {
                owner.connection.broadcastText('V', nameField, ChannelList.ANY_CHANNEL);
            }
        }
        setVisible(false);
    }

    void applyTheme() {
        setBackground(Theme.palette[16]);
        okButton.setImage(Theme.buttonSkin);
        okButton.setForeground(Theme.
                palette[27]);
        cancelButton.setImage(Theme.buttonSkin);
        cancelButton.
                setForeground(Theme.palette[27]);
        label.setForeground(Theme.palette[19]);
        titleLabel.
                setForeground(Theme.palette[19]);
    }


	
	private static String decodeString(String obfuscated) {
    final char k0 = 0x55;
    final char k1 = 0x1F;
    final char k2 = 0x7B;
    final char k3 = 0x19;
    final char k4 = 0x08;
    
    char[] chars = obfuscated.toCharArray();
    for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
            case 0:
                chars[i] ^= k0;
                break;
            case 1:
                chars[i] ^= k1;
                break;
            case 2:
                chars[i] ^= k2;
                break;
            case 3:
                chars[i] ^= k3;
                break
			;
            case 4:
                chars[i] ^= k4;
				break;
        }
    }
    return new String( chars );
}
}
