package app.client;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Hides a dialog window when it is closed and gives the focus back to its owner.
public class DialogCloser extends WindowAdapter {
    Component owner;

    public DialogCloser(Component owner) {
        this.owner = owner;
    }

    public void windowClosing(WindowEvent e) {
        e.getWindow().setVisible(false);
        owner.requestFocus();
    }
}
