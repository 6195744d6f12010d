/*
 * Shows a centered message box whose text and button actions depend on the current mode number.
 * setMode fills the lines from the MESSAGES table, sizes the box by that mode's line count, shows
 * it and records the mode. handleAction then uses that mode to choose which host operation the
 * confirm or cancel button runs. Modes 7, 9 and 12 keep lines written beforehand, so showNotice,
 * showAlert, showMessagePrompt and showPrompt fill lines first and call setMode last. The fields
 * mode, lines and target are shared state between showing the box and handling its buttons.
 */
package chat.ui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import unnamed.INTChat;
import app.client.ActionButton;
import app.client.BasePanel;
import app.client.TextUtils;

class PopupDialog extends BasePanel {

    AppHost host;
    static final int MODE_0 = 0;
    static final int MODE_1 = 1;
    static final int MODE_2 = 2;
    static final int MODE_3 = 3;
    static final int MODE_4 = 4;
    static final int MODE_5 = 5;
    static final int MODE_6 = 6;
    static final int MODE_7 = 7;
    static final int MODE_8 = 8;
    static final int MODE_9 = 9;
    static final int MODE_10 = 10;
    static final int MODE_11 = 11;
    static final int MODE_12 = 12;
    static final int MODE_13 = 13;
    /**
     * The last mode set. handleAction reads it, and setMode reads it before overwriting it to
     * detect leaving mode 9.
     */
    int mode = 1;
    static final String[][] MESSAGES;
    /**
     * Eight slots, each drawn as one centered row until the first null. setMode writes one past a
     * mode's table entry, so no table entry may exceed seven lines.
     */
    String[] lines;
    /**
     * A name or address read by the confirm action of modes 10 and 12.
     */
    String target;
    ActionButton confirmButton;
    ActionButton cancelButton;
    ActionButton helpButton;

    //Message lines per mode.
    static {
        String[][] messages = new String[14][];
        messages[0] = new String[]{decryptString("")};
        messages[1] = new String[]{decryptString("")};
        messages[2] = new String[]{decryptString(""),
                decryptString("")};
        messages[3] = new String[]{decryptString(""),
                decryptString("")};
        messages[4] = new String[]{decryptString(""),
                decryptString("")};
        messages[5] = new String[]{decryptString(""),
                decryptString("")};
        messages[6] = new String[]{decryptString(""),
                decryptString("")};
        messages[7] = new String[]{decryptString(""),
                decryptString("")};
        messages[8] = new String[]{decryptString(""),
                decryptString(""),
                decryptString(""),
                decryptString(""),
                decryptString(""),
                decryptString(""),
                decryptString("")};
        // Mode 9 has only null entries; its length of two sets the box height, while
        // showMessagePrompt supplies the text.
        messages[9] = new String[2];
        messages[10] = new String[]{decryptString("")};
        messages[11] = new String[]{decryptString(""),
                decryptString(""),
                decryptString("")};
        // Only the first entry is set. showPrompt puts it as the third line, and the length of
        // three sizes the box.
        String[] prompt = new String[3];
        prompt[0] = decryptString("");
        messages[12] = prompt;
        messages[13] = new String[]{decryptString(""),
                decryptString("")};
        MESSAGES = messages;
    }

    public PopupDialog(AppHost host) {
        this.host = host;
        lines = new String[8];
        createButtons();
    }

    public void paint(Graphics g) {
        if (!host.painted) {
            g.setColor(INTChat.palette[1]);

            if (Theme.controlFlag != 0)
                g.setColor(Theme.palette[16]);
        } else {
            g.setColor(Theme.palette[16]);
        }

        // The fill stops 25 pixels above the bottom edge, leaving the button row on the bevel's
        // own background.
        g.fillRect(2, 2, width-4, height - 25);

        TextUtils.drawBevel(g, 0, 0, width, height, true);

        if (!host.painted) {
            g.setColor(INTChat.palette[2]);

            if (Theme.controlFlag != 0)
                g.setColor(Theme.palette[17]);
        } else {
            g.setColor(Theme.palette[17]);
        }

        g.drawRect(5, 5, width - 10, height - 18);

        if (!host.painted) {
            g.setColor(INTChat.palette[4]);

            if (Theme.controlFlag != 0)
                g.setColor(Theme.palette[19]);
        } else {
            g.setColor(Theme.palette[19]);
        }

        g.setFont(Theme.fonts[2]);

        FontMetrics fm  = g.getFontMetrics();

        int i = 0;
        do {
            if (lines[i] == null)
                break;
            g.drawString(lines[i], (width - fm.stringWidth(lines[i++])) / 2, 10 + i * 18);
        } while (Theme.controlFlag == 0);

        super.paint(g);
    }

    public void setVisible(boolean visible) {
        if (visible)
            repaint();
        if (visible && getParent() != null)
            getParent().setComponentZOrder(this, 0);

        // Hiding wipes every line, so any text meant to survive a hide must be copied first, as
        // setMode does.
        if (!visible && lines != null) {
            int i = 0;
            do {
                if (i >= lines.length)
                    break;
                lines[i++] = null;
            } while (Theme.controlFlag == 0);
        }

        super.setVisible(visible);
    }

    void showPrompt(String s, String s1, String s2) {
        lines[0] = s1;
        lines[1] = s2;
        lines[2] = MESSAGES[12][0];
        setModeWithTarget(12, s);
    }

    public void handleAction(Component component) {
        // Either button press clears the pending count in mode 5, before confirm's expand runs.
        if (mode == MODE_5)
            host.itemList.pendingCount = 0;

        if (component == confirmButton) {
            setVisible(false);

            // When Theme.controlFlag is zero, each matching mode branch below returns after its
            // action, so at most one host operation runs per press.
            if (mode == MODE_1) {
                host.chatApplet.exitChat();

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_0) {
                host.resetState();

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_2) {
                host.clearTabs();

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_3) {
                // Any open tab takes precedence: the tabs are cleared and nothing else happens.
                // With no tabs, state is reset only when no connection is active.
                if (host.countTabs(-1) > 0) {
                    host.clearTabs();

                    if (Theme.controlFlag == 0)
                        return;
                }

                if (!host.connection.hasActive())
                    host.resetState();

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_5) {
                host.itemList.setExpanded(true);

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_4) {
                host.itemList.setExpanded(false);

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_6) {
                host.settings.setVisible(true);
                host.settings.selectTab(4);

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_8) {
                host.activeTab.view.refresh();

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_11) {
                if (host.activeTab.channelId == 155 || host.activeTab.channelId == 155) {
                    host.activeTab.game.reset();
                    host.activeTab.game.requestFocus();
                }

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_7) {
                // Switches to the room-tree entry with id 155 using its label, id and port, if
                // that entry exists.
                ListEntry frame = host.roomTree.findById(155);

                if (frame != null)
                    host.switchTo(frame.label, frame.id, frame.port, false);

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_10) {
                Deck deck = host.findTab(target, -1, -1);

                if (deck != null) {
                    deck.reset();
                    deck.setVisible(true);
                    deck.requestFocus();
                }

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == MODE_12)
                host.chatApplet.openHTMLWindow(target);

            if (Theme.controlFlag == 0)
                return;
        }

        if (component == cancelButton) {
            setVisible(false);

            // Undoes the layout showMessagePrompt applied by showing confirm again and putting
            // cancel back at its normal place.
            if (mode == MODE_9) {
                cancelButton.setText(decryptString(""));
                cancelButton.setBounds(140, 54, 50, 24);
                confirmButton.setVisible(true);
            }

            if (mode == MODE_3 && !host.connection.hasActive())
                host.chatApplet.exitChat();

            if (mode == MODE_11) {
                if (host.activeTab.channelId == 155)
                    host.activeTab.game.requestFocus();

                if (Theme.controlFlag == 0)
                    return;
            }

            // A connection with an empty nick reopens the login panel instead of leaving nothing
            // on screen.
            if (host.connection.hasActive() && host.nick.length() == 0) {
                host.loginPanel.setVisible(true);

                if (Theme.controlFlag == 0)
                    return;
            }

            // Dismissing most prompts while disconnected re-shows the box in mode 2. A cancel in
            // mode 2 itself only prints to the host.
            if (!host.connection.hasActive() && mode != 2) {
                setMode(2);

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == 2) {
                host.print(decryptString(""), false);

                if (Theme.controlFlag == 0)
                    return;
            }

            if (mode == 12)
                target = "";

            if (Theme.controlFlag == 0)
                return;
        }

        if (component == helpButton)
            host.chatApplet.openHelp(decryptString(""));
    }

    void refreshColors() {
        setBackground(Theme.palette[16]);
        confirmButton.setImage(Theme.buttonSkin);
        confirmButton.setForeground(Theme.palette[27]);
        cancelButton.setImage(Theme.buttonSkin);
        cancelButton.setForeground(Theme.palette[27]);
        helpButton.setImage(Theme.buttonSkin);
        helpButton.setForeground(Theme.palette[27]);
        repaint();
    }

    /**
     * The box becomes a single wide cancel button. These bounds are set after setMode because
     * setMode's setSize would otherwise reset them.
     */
    void showMessagePrompt(String s, String s1) {
        lines[0] = s;
        lines[1] = s1;
        lines[2] = null;

        setMode(9);

        confirmButton.setVisible(false);
        cancelButton.setText(decryptString(""));
        cancelButton.setBounds(90, 15, 100, 24);
    }

    void setModeWithTarget(int mode, String target) {
        this.target = target;
        setMode(mode);
    }

    void setMode(int mode) {
        // The table copy and the clearing are skipped for modes 7, 9 and 12 so that lines already
        // written by the caller stay.
        if (lines != null && mode != 7 && mode != 9 && mode != 12) {
            int i = 0;
            do {
                if (i >= lines.length)
                    break;
                lines[i++] = null;
            } while (Theme.controlFlag == 0);
        }

        if (mode != 9 && mode != 7 && mode != 12) {
            int j = 0;
            do {
                // Copies the mode's entries and nulls the slot after them. For mode 8, slots 0 to
                // 6 get text and slot 7 becomes null.
                if (j < MESSAGES[mode].length) {
                    lines[j] = MESSAGES[mode][j];
                    j++;
                    continue;
                }
                lines[j] = null;
                break;
            } while (Theme.controlFlag == 0);
        }

        if (mode == MODE_5) {
            // Appends the current pending count to the first line, so the number appears after
            // that mode's text.
            lines[0] += host.itemList.pendingCount;
        } else if (this.mode == 9 && mode != 9 && !confirmButton.isVisible()) {
            // the message box is put back to its buttons; the lines set for the new mode stay
            String[] shown = lines.clone();
            // Leaving mode 9 while confirm is hidden runs the cancel path to restore the buttons.
            // That path hides the box and clears lines, so a copy is put back afterwards.
            handleAction(cancelButton);
            lines = shown;
        }

        helpButton.setVisible(mode == 3);

        this.mode = mode;

        // The height is 52 plus 18 per table line. Mode 2 gives 88, mode 12 gives 106, and mode 8
        // gives 178.
        setSize(310, 52 + MESSAGES[mode].length * 18);
        setVisible(true);

        // Modes 4, 5, 7 and 13 appear without taking keyboard focus.
        if (mode != 4 && mode != 5 && mode != 7 && mode != 13)
            requestFocus();

        repaint();
    }

    public void setSize(int i, int i1) {
        if (host.painted) {
            // While host.painted is set, the box is centered in the area left of the sidebar;
            // otherwise it is centered in the whole host.
            setLocation((host.width - i - AppHost.SIDEBAR_WIDTH) / 2, (host.height - i1) / 2);

            if (Theme.controlFlag != 0)
                setLocation((host.width - i) / 2, (host.height - i1) / 2);
        } else {
            setLocation((host.width - i) / 2, (host.height - i1) / 2);
        }

        // The buttons sit 26 pixels above the bottom edge. For a height of 88, they sit at y 62.
        confirmButton.setBounds(95, i1 - 26, 50, 24);
        cancelButton.setBounds(145, i1 - 26, 50, 24);
        helpButton.setBounds(195, i1 - 26, 24, 24);
        super.setSize(i, i1);
    }

    void createButtons() {
        // The initial skin and background are replaced by refreshColors once the theme is applied.
        add(confirmButton = new ActionButton(decryptString("")));
        add(cancelButton = new ActionButton(decryptString("")));
        add(helpButton = new ActionButton(""));
        confirmButton.setImage(Theme.startButtonSkin);
        cancelButton.setImage(Theme.startButtonSkin);
        helpButton.setImage(Theme.startButtonSkin);
        setBackground(INTChat.palette[1]);
    }

    /**
     * Show notice alert.
     *
     * @param name The name shown before the notice text.
     */
    void showNotice(String name) {
        //Skip if such a window is already open or a prompt of mode 3 or lower is showing.
        if (host.findTab(null, 155, 0) != null || isVisible() && mode <= 3)
            return;

        // The name is prefixed to the first table line of mode 7. setMode(7) keeps these lines
        // rather than reloading them.
        lines[0] = name + MESSAGES[7][0];
        lines[1] = MESSAGES[7][1];
        lines[2] = null;

        setMode(7);
    }

    /**
     * Show an alert message.
     *
     * @param message The message to be displayed.
     */
    void showAlert(String message) {
        //Skip if such a window is already open or a prompt of mode 3 or lower is showing.
        if (host.findTab(null, 155, 0) != null || isVisible() && mode <= 3)
            return;

        //Show alert.
        lines[0] = MESSAGES[13][0] + message + "";
        lines[1] = MESSAGES[13][1];
        lines[2] = null;

        setMode(7);
    }

    private static String decryptString(String string) {
        char[] data = string.toCharArray();
        int n,length = data.length;
        // Because + binds tighter than ^, each char is XORed with 24 plus the chosen value. At
        // index 0 the key is 75, and at index 1 it is 34.
        for (n = 0; n < length; n++)
            data[n] = (char)(data[n] ^ 24 + ((n % 5 == 0) ? 51 : ((n % 5 == 1) ? 10 : ((n % 5 == 2) ? 100 : ((n % 5 == 3) ? 77 : 16)))));
        return new String(data);

    }

}
