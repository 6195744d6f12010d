package chat.ui;

import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import unnamed.ChatFixture;

// Base of the job tests: the stand-in server on free ports, and the applet started behind the site check.
public abstract class ChatTest {
    protected ChatServer server;
    protected ChatFixture page;
    protected AppHost chat;
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @Before
    public void startChat() throws Exception {
        server = ChatServer.load("stubs/chatserver.properties");
        server.setLog(new PrintStream(log, true));
        server.start(true);
        page = new ChatFixture(server.httpBase(), server.roomList(), "default;1");
        chat = page.chat;
        waitFor("login panel", () -> chat.inputBar.isVisible());
        Thread.sleep(300);      // LoginPanel.setVisible clears the password field just after the panel shows
    }

    @After
    public void stopChat() throws Exception {
        page.close();
        server.stop();
    }

    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    // logs in through the login panel, as a user types and presses its button
    protected void login(String nick, String password) {
        chat.inputBar.nameField.setText(nick);
        chat.inputBar.passwordField.setText(password);
        chat.inputBar.handleAction(chat.inputBar.loginButton);
    }

    protected String serverLog() {
        return log.toString();
    }
}
