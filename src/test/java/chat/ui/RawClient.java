package chat.ui;

import static org.junit.Assert.assertEquals;

import app.client.TextUtils;
import codec.Scrambler;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

// a bare client: frames [len:u16 LE, counting itself and the type][type][payload]; read() puts the type first
final class RawClient implements AutoCloseable {
    final Socket s;
    final DataInputStream in;
    final byte[] key;

    RawClient(int port) throws IOException {
        s = new Socket("127.0.0.1", port);
        s.setSoTimeout(5000);
        in = new DataInputStream(s.getInputStream());
        key = TextUtils.toKeyBytes(until(138));
    }

    String read() throws IOException {
        byte[] b = new byte[(in.readUnsignedByte() | in.readUnsignedByte() << 8) - 2];
        in.readFully(b);
        return TextUtils.decodeLatin1(b, 0, b.length);
    }

    String until(int type) throws IOException {
        String f;
        do {
            f = read();
        } while (f.charAt(0) != type);
        return f.substring(1);
    }

    static String field(String s) {
        return TextUtils.packInt(s.length()) + s;
    }

    // a frame, or a record of a batch (139): the same layout
    static String frame(int type, String payload) {
        return TextUtils.packInt(payload.length() + 3) + (char) type + payload;
    }

    void send(int type, String payload) throws IOException {
        s.getOutputStream().write(TextUtils.toByteArray(frame(type, payload)));
    }

    // the 0x00 record as AppHost.buildPasswordLogin lays it out (0x01 before the nick when there is a password)
    void login(String nick, String room, String pw) throws IOException {
        String pad = (nick + "................................").substring(0, 32);
        send(0, field((pw.isEmpty() ? "" : "\u0001") + nick + '\0') + field(room + '\0')
                + field(new Scrambler().derive(key, pw)) + field(TextUtils.xorAlternating(pad, key[2], key[6]))
                + field("1.0") + field("\u0001\u000011"));
    }

    // a room line, as Deck.sendText sends it
    void say(String line) throws IOException {
        send(1, field(line + '\0'));
    }

    // a private line or control byte as Deck.sendText and AppHost.sendAutoReply send it
    void tell(String to, String data) throws IOException {
        send(3, field(to + '\0') + field(data));
    }

    // the control byte in the next 133, deciphered with the receiver's initial
    int reply(char initial) throws IOException {
        String p = until(133);
        assertEquals(p.indexOf(0) + 2, p.length());
        return TextUtils.xorChars(p.charAt(p.length() - 1), initial);
    }

    public void close() throws IOException {
        s.close();
    }
}
