package chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.client.Label;
import app.client.TextUtils;
import codec.Codec;
import java.awt.Color;
import java.awt.Component;
import java.awt.TextField;
import java.awt.event.TextEvent;
import org.junit.Test;

// The settings dialog, saving and loading, skins, password and e-mail, phone, the guest prompt
public class SettingsTest extends ChatTest {
    static final String MAIL = "anna@example.org";

    // the side panel's second button shows the dialog in front; its five tab buttons switch the pages
    @Test
    public void dialogOpensAndMovesBetweenItsTabs() throws Exception {
        AccountDialog d = openAs("anna", "anna123");
        assertTrue(d.isShowing() && chat.getComponentZOrder(d) == 0);
        for (int i = 4; i >= 0; i--) {
            press(d.tabButtons[i]);
            assertEquals(i, d.currentTab);
            for (int j = 0; j < 5; j++) {
                assertEquals(i == j, d.tabPanels[j].isVisible());
            }
        }
    }

    // OK sends the name colour (0x02; 10, past a guest's list) and the settings string (0x08/1); a new login
    // loads them back, and the room tab opened after them takes the view options
    @Test
    public void savedChoicesComeBackOnANewLogin() throws Exception {
        AccountDialog d = openAs("anna", "anna123");
        d.colorChoice.select(10);
        d.familyChoice.select(1);
        d.sizeChoice.select(2);
        press(d.italicBox);
        press(d.compactBox);
        press(d.soundBox);
        chat.roomTree.duplicateById(3);   // a favourite room (the tree menu's command is blank: NodeTreePanel.handleCommand)
        type(d.emailField, MAIL);
        press(d.okButton);
        assertFalse(d.isVisible());
        waitFor("stored", () -> serverLog().contains("<- 0x02 (1) \"\\x0b\"")
                && serverLog().matches("(?s).*<- 0x08 \\(\\d+\\) \"\\\\x01.*"));
        newPage("default;1");
        d = openAs("anna", "anna123");
        assertEquals("10 1 2 true true false anna@example.org", d.colorChoice.getSelectedIndex() + " "
                + d.familyChoice.getSelectedIndex() + " " + d.sizeChoice.getSelectedIndex() + " " + d.italicBox.isChecked()
                + " " + d.compactBox.isChecked() + " " + d.soundBox.isChecked() + " " + d.emailField.getText());
        assertEquals(TextUtils.packInt(3), chat.roomTree.serialize());
        assertFalse(chat.activeTab.titleBar.isVisible());   // compact: the tab opened after 149 has no title bar
        chat.activeTab.inputField.setText("hello");
        chat.activeTab.handleAction(chat.activeTab.inputField);
        waitFor("name colour", () -> serverLog().contains("#2 -> 129 (11) \"\\x0banna"));
    }

    // Save stores and stays open; the third button puts the stored choices back and closes
    @Test
    public void saveStaysOpenAndTheThirdButtonReverts() throws Exception {
        AccountDialog d = openAs("anna", "anna123");
        type(d.emailField, MAIL);
        d.colorChoice.select(2);
        press(d.saveButton);
        assertTrue(d.isVisible());
        waitFor("sent", () -> serverLog().contains("<- 0x02 (1) \"\\x03\""));
        d.colorChoice.select(5);
        type(d.emailField, "other@example.org");
        press(d.cancelButton);
        assertTrue(!d.isVisible() && d.colorChoice.getSelectedIndex() == 2 && d.emailField.getText().equals(MAIL));
        Thread.sleep(300);
        assertFalse(serverLog().contains("<- 0x02 (1) \"\\x06\"") || serverLog().contains("other@"));
    }

    // a skin chosen on page 2 is loaded (sheet, palette) and painted everywhere; a new login keeps it
    @Test
    public void skinChangeReloadsAndRepaintsAndIsKept() throws Exception {
        newPage("a;1;b;2");
        Color before = Theme.palette[0];
        AccountDialog d = openAs("anna", "anna123");
        press(d.tabButtons[1]);
        d.imageChoice.select(0);
        type(d.emailField, MAIL);
        press(d.okButton);
        waitFor("skin a", () -> chat.mode == 0 && AppHost.loaded && !Theme.palette[0].equals(before));
        Color a = Theme.palette[0];
        assertTrue(a.equals(chat.getBackground()) && Theme.palette[21].equals(d.getBackground()));
        newPage("a;1;b;2");
        assertEquals(1, chat.mode);
        openAs("anna", "anna123");
        waitFor("saved skin", () -> chat.mode == 0 && a.equals(Theme.palette[0]) && a.equals(chat.getBackground()));
    }

    // a new password (0x08/0) and e-mail (0x08/3); the next login needs the new password
    @Test
    public void newPasswordIsNeededAfterAChange() throws Exception {
        AccountDialog d = openAs("anna", "anna123");
        press(d.tabButtons[4]);
        type(d.passwordField, "newpw1");
        type(d.repeatField, "newpw1");
        type(d.confirmField, "anna123");
        type(d.emailField, MAIL);
        press(d.okButton);
        waitFor("changed", () -> serverLog().contains("password of anna changed")
                && serverLog().contains("<- 0x08 (20) \"\\x03\\x11\\x00anna@example.org"));
        newPage("default;1");
        login("anna", "anna123");
        waitFor("refused", () -> serverLog().contains("#2 -> 150 (1) \"\\x07\"") && chat.loginPanel.loginButton.isEnabled());
        Thread.sleep(300);                  // the panel shows again, clearing its password field
        enter("anna", "newpw1");
    }

    // the account page's checks, in order: each stops the save, shows the page and marks its field's label
    @Test
    public void eachAccountCheckStopsTheSave() throws Exception {
        AccountDialog d = openAs("anna", "anna123");
        String[][] cases = {{"", "", MAIL, ""}, {"pw1", "pw2", MAIL, ""},
                {"pw1", "pw1", "annaexample.org", ""}, {"pw1", "pw1", MAIL, "wrong"}};
        Label[] marked = {d.passwordLabel, d.repeatLabel, d.emailTitleLabel, d.confirmLabel};
        for (int i = 0; i < cases.length; i++) {
            press(d.tabButtons[0]);
            type(d.passwordField, cases[i][0]);
            type(d.repeatField, cases[i][1]);
            type(d.emailField, cases[i][2]);
            type(d.confirmField, cases[i][3]);
            press(d.okButton);
            assertTrue(d.isVisible() && d.currentTab == 4);
            for (int j = 0; j < marked.length; j++) {
                assertEquals("case " + i + " label " + j, i == j, Color.red.equals(marked[j].getForeground()));
            }
        }
        assertFalse(serverLog().contains("password of anna changed") || serverLog().contains("anna@example.org\\x00"));
    }

    // the number is checked over HTTP, bound by the site (162/2), changed with a 9-digit number, unbound
    @Test
    public void phoneIsCheckedBoundChangedAndUnbound() throws Exception {
        AccountDialog d = openAs("anna", "anna123");
        type(d.emailField, MAIL);
        type(d.phoneField, "12345");
        assertFalse(d.activateButton.isEnabled());
        type(d.phoneField, "123456789");
        assertTrue(d.activateButton.isEnabled());
        press(d.okButton);
        waitFor("checked", () -> "123456789".equals(d.lastPhone));
        assertTrue(serverLog().contains("phone check of anna: \"123456789\" taken"));
        press(d.activateButton);            // calls the page: skipped on Linux, name blank (INTChat.jsFunction)
        int shown = lines(room()).size();
        server.push("anna", 1, 162, "\u0002123456789");
        waitFor("bound", () -> d.unbindButton.isVisible() && d.changeButton.isVisible() && !d.phoneField.isVisible()
                && lines(room()).size() > shown);   // 162's line comes after setPhone hides the phone dialog
        phoneDialog(d, d.changeButton);
        type(d.codeField, "98765");
        assertFalse(d.confirmCodeButton.isEnabled());
        type(d.codeField, "987654321");
        press(d.confirmCodeButton);
        assertTrue(!d.dialog.isVisible() && d.activateButton.isVisible() && d.phoneField.getText().equals("987654321"));
        press(d.okButton);
        waitFor("changed", () -> "987654321".equals(d.lastPhone));
        phoneDialog(d, d.unbindButton);
        assertFalse(d.codeField.isVisible());
        press(d.confirmCodeButton);
        press(d.okButton);
        waitFor("unbound", () -> "".equals(d.lastPhone) && !d.phoneBound);
    }

    // a guest's first side-panel button shows pop-up mode 6 in front; its OK opens the account page
    @Test
    public void guestIsPromptedAndOkOpensTheAccountPage() throws Exception {
        enter("gus", "");
        press(sideButton(0));
        assertTrue(chat.popupDialog.isVisible() && chat.popupDialog.mode == 6 && chat.getComponentZOrder(chat.popupDialog) == 0);
        press(chat.popupDialog.confirmButton);
        assertTrue(chat.settings.isShowing() && chat.settings.currentTab == 4);
    }

    // the settings string round trip: every choice, flag and favourite comes back from buildSettingsCode
    @Test
    public void settingsStringRoundTrip() throws Exception {
        AccountDialog d = chat.settings;
        String on = flags(d, 0b101101011011011);
        d.colorIndex = d.sizeIndex = 3;
        d.textColorIndex = 2;
        d.familyIndex = 5;
        d.italicFlag = true;
        d.maxPrivate = 7;
        chat.roomTree.duplicateById(2);
        chat.roomTree.duplicateById(4);
        String code = d.buildSettingsCode();
        flags(d, 0);
        d.resetStyle();
        d.colorIndex = d.maxPrivate = 0;
        chat.roomTree.clearChildren();
        d.loadSettings("\u0001\0\0\0a@b.org\0" + "123456789\0" + "42\0" + code);
        assertEquals(on, flags(d, -1));
        assertEquals("3 2 5 3 true 7", d.colorIndex + " " + d.textColorIndex + " " + d.familyIndex + " " + d.sizeIndex
                + " " + d.italicFlag + " " + d.maxPrivate);
        assertEquals(TextUtils.packInt(2) + TextUtils.packInt(4), chat.roomTree.serialize());
        assertEquals("a@b.org 123456789 42 true", d.lastEmail + " " + d.lastPhone + " " + chat.lastStamp + " " + d.phoneBound);
    }

    // Codec both ways: every byte value, and packInt's bytes of 0x80 and more
    @Test
    public void codecKeepsEveryByte() {
        StringBuilder all = new StringBuilder();
        for (char c = 0; c < 256; c++) {
            all.append(c);
        }
        assertEquals(all.toString(), Codec.decode(Codec.encode(all.toString())));
        assertEquals("\u0004\u00a1", Codec.decode(Codec.encode(TextUtils.packInt(0xa104))));
    }

    AccountDialog openAs(String nick, String pw) throws Exception {
        enter(nick, pw);        // the login handled to its end (149 .. 132): the later frames move no dialog
        press(sideButton(1));
        return chat.settings;
    }

    void newPage(String skins) throws Exception {
        page.close();
        openPage(skins);
    }

    // the side panel's buttons along the bottom, first and second
    Component sideButton(int n) {
        return chat.getComponentAt(chat.width - 200 + 88 * n, chat.height - 20);
    }

    // the change/unbind dialog is modal: shown from a thread of its own, which it blocks
    static void phoneDialog(AccountDialog d, Component button) throws Exception {
        new Thread(() -> press(button)).start();
        waitFor("phone dialog", () -> d.dialog.isVisible());
    }

    // sets the option flags to the bits (unless negative), gives them as 0s and 1s
    static String flags(AccountDialog d, int bits) throws Exception {
        String out = "";
        for (String name : ("soundOn queueOn vibrateOn syncOn embedUserListOn privateWindowsOn compactOn highlightOn noColorsOn"
                + " statusLinesOn boldOn limitPrivateOn joinLinesOn noIconsOn noImagesOn").split(" ")) {
            java.lang.reflect.Field f = AccountDialog.class.getDeclaredField(name);
            if (bits >= 0) {
                f.setBoolean(d, (bits >> out.length() & 1) == 1);
            }
            out += f.getBoolean(d) ? 1 : 0;
        }
        return out;
    }

    // as typed: the text, then the text event that the field's listeners get
    static void type(TextField f, String s) {
        f.setText(s);
        f.dispatchEvent(new TextEvent(f, TextEvent.TEXT_VALUE_CHANGED));
    }
}
