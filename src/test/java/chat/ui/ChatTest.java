package chat.ui;

import static org.junit.Assert.assertTrue;

import app.client.MessageList;
import app.client.TextLine;
import chatserver.ChatServer;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import unnamed.ChatFixture;

// Base of the chat tests: the stand-in server on free ports, and the applet started behind the site check.
public abstract class ChatTest {
    protected ChatServer server;
    protected ChatFixture page;
    protected AppHost chat;
    protected final ByteArrayOutputStream log = new ByteArrayOutputStream();
    protected final Vector<Throwable> uncaught = new Vector<>();   // what a thread (the EDT's handlers) threw

    @Before
    public void startChat() throws Exception {
        server = ChatServer.load("stubs/chatserver.properties");
        server.setLog(new PrintStream(log, true));
        server.start(true);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            uncaught.addElement(e);
            e.printStackTrace();
        });
        openPage("default;1");
    }

    @After
    public void stopChat() throws Exception {
        page.close();
        server.stop();
    }

    // a new page with the applet and that skin list, up to the login panel
    protected void openPage(String skins) throws Exception {
        page = new ChatFixture(server.httpBase(), server.roomList(), skins);
        chat = page.chat;
        waitForLoginPanel();
    }

    protected void waitForLoginPanel() throws InterruptedException {
        waitFor("login panel", () -> chat.loginPanel.isVisible());
        Thread.sleep(300);      // LoginPanel.setVisible clears the password field just after the panel shows
    }

    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    // logs in through the login panel, as a user types and presses its button
    protected void login(String nick, String password) {
        chat.loginPanel.nameField.setText(nick);
        chat.loginPanel.passwordField.setText(password);
        chat.loginPanel.handleAction(chat.loginPanel.loginButton);
    }

    // the applet logs in to the lobby (a guest when pw is blank) and its tab lists the nick
    protected void enter(String nick, String pw) throws Exception {
        login(nick, pw);
        waitFor("in the lobby", () -> room() != null && room().users.findEntry(nick) != null);
    }

    // amy, the applet, logs in to the lobby (first call); a bare client joins it as a guest, and amy's list shows it
    protected RawClient amyWith(String nick) throws Exception {
        if (room() == null) {
            enter("amy", "");
        }
        return join(nick, "");
    }

    // a bare client (RawClient) logged in to a room of the tree (a guest when pw is blank), once it has the room's
    // users (132)
    protected RawClient join(int roomId, String nick, String pw) throws IOException {
        RawClient r = new RawClient(server.portOf(roomId));
        r.login(nick, chat.roomTree.findById(roomId).label, pw);
        r.until(132);
        return r;
    }

    // a bare client in the lobby, once the applet's lobby tab lists it
    protected RawClient join(String nick, String pw) throws Exception {
        RawClient r = join(1, nick, pw);
        waitFor(nick + " listed", () -> room().users.findEntry(nick) != null);
        return r;
    }

    // the applet's tab of the lobby
    protected Deck room() {
        return chat.findTab(null, 1, 0);
    }

    // a frame from the server to the applet in the lobby
    protected void push(int type, String payload) {
        assertTrue(server.push(chat.nick, 1, type, payload));
    }

    // whether a thread threw from that method of the client (the EDT's peers throw too, under load)
    protected boolean threw(String method) {
        for (Throwable e : uncaught) {
            for (StackTraceElement f : e.getStackTrace()) {
                if (f.getMethodName().equals(method) && f.getClassName().startsWith("chat.ui.")) {
                    return true;
                }
            }
        }
        return false;
    }

    protected String serverLog() {
        return log.toString();
    }

    protected int count(String s) {
        return serverLog().split(java.util.regex.Pattern.quote(s), -1).length - 1;
    }

    // a press and a release, as the mouse gives them
    protected static void press(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false));
    }

    protected static Vector lines(Deck d) {
        try {
            java.lang.reflect.Field f = MessageList.class.getDeclaredField("lines");
            f.setAccessible(true);
            return (Vector) f.get(d.view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static String text(Deck d) {
        StringBuilder sb = new StringBuilder();
        synchronized (d.view) {     // the frames thread adds and lays out each line under the view's lock
            for (Object l : lines(d)) {
                sb.append(((TextLine) l).getLabel()).append('\n');
            }
        }
        return sb.toString().trim();
    }
}
