package app.client;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

public class TextInput extends TextField implements TextListener, ActionListener {
    public int maxLength;        // 0: no limit
    public boolean digitsOnly;

    public TextInput(boolean password) {
        if (password) {
            setEchoChar('*');
        }
        addTextListener(this);
        addActionListener(this);
    }

    // Cuts the text to maxLength and, if digitsOnly, to its digits.
    public void applyMask() {
        String text = getText();
        StringBuffer kept = new StringBuffer();
        for (int i = 0; i < text.length() && (maxLength <= 0 || kept.length() < maxLength); i++) {
            char c = text.charAt(i);
            if (!digitsOnly || (c >= '0' && c <= '9')) {
                kept.append(c);
            }
        }
        if (kept.length() != text.length()) {
            int caret = Math.min(getCaretPosition(), kept.length());
            setText(kept.toString());
            setCaretPosition(caret);
        }
    }

    // TextField turns a '\n' into a space, and colour 10 ('\u0001' '\n') is one: it is kept as NEWLINE.
    static final char NEWLINE = '\uE00A';

    public void setText(String text) {
        super.setText(text == null ? null : text.replace('\n', NEWLINE));
    }

    public String getText() {
        return super.getText().replace(NEWLINE, '\n');
    }

    // Inserts at the caret.
    public void insert(String s) {
        String text = getText();
        int at = Math.min(getCaretPosition(), text.length());
        setText(text.substring(0, at) + s + text.substring(at));
        setCaretPosition(at + s.length());
    }

    public void textValueChanged(TextEvent e) {
        applyMask();
    }

    // Enter
    public void actionPerformed(ActionEvent e) {
        BasePanel.fireAction(this);
    }
}
