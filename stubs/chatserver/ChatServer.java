/*
 * Stand-in for the chat servers that the applet talks to, which cannot be had: written from the client's
 * code (app.session.ByteTextDecoder, chat.ui.AppHost, Roster, AccountDialog, LoginPanel).
 * It keeps rooms, connections and users, and answers what the client sends on the login path, room lines,
 * private lines, colour and account edits, the registered users' friends lists (156-159, 163; 0x08 sub 4, 5, 8)
 * and the look-ups ('V' -> 157, 'U' -> 158, 0x06 -> 136). Its HTTP side (pages, counts, art) is ChatHttp.
 *
 * Frames both ways: [len:u16 LE = payload length + 3][type:u8][payload], one byte per char.
 * Settings (java.util.Properties, see stubs/chatserver.properties):
 *   bind=127.0.0.1           address to listen on; only a loopback address is accepted
 *   http.port=8080           the HTTP side (0: any free port)
 *   rooms.<n>=<line>         the room list, one line per key, in the order of n: "Category {", "}",
 *                            or a room "name|id|count|port"; the port is the room's TCP port
 *   topic.<id>=<text>        a room's topic (135)
 *   greeting=<text>          the line every room shows on entry (131)
 *   room.capacity=<n>        members per room before "room full" (default 50)
 *   user.<nick>=<password>   registered users
 *   friends.<nick>.<group>=<friend>[:<flags>],...   a registered user's friends ("" is the first group; flag 2: hidden)
 * Usage: java --limit-modules java.desktop -cp target/classes chatserver.ChatServer stubs/chatserver.properties
 * From a test: new ChatServer(properties).start(true) listens on free ports; roomList() (the applet's room list
 * with the ports used), portOf(id), httpBase(), push(...) and stop() (closes every socket).
 * It prints one line per message in ("<-") and out ("->"), with the connection's number.
 */
package chatserver;

import app.client.TextUtils;
import codec.Codec;
import codec.Scrambler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ChatServer {
    // 150 status codes before 135, as LoginPanel.showCode maps them to its stages
    public static final int NAME_TAKEN = 0;        // the client re-submits once, then shows stage 2
    public static final int BAD_LOGIN = 1;         // malformed record, bad nick or key proof: stage 3
    public static final int ROOM_FULL = 3;         // stage 6
    public static final int NO_SUCH_ROOM = 4;      // stage 9
    public static final int WRONG_PASSWORD = 7;    // stage 4/5
    public static final int PASSWORD_NEEDED = 8;   // stage 4/5

    static final int REGISTERED = 2;               // the rank of a registered user (blue), in 132/128 and 149
    static final int MAX_NICK = 17;                // Roster.parseEntries takes names of 1 to 17 chars

    static final class Room {
        final String name;
        final int id, configuredPort;
        int port;
        String topic = "";
        final List<Conn> members = new ArrayList<>();

        Room(String name, int id, int port) {
            this.name = name;
            this.id = id;
            this.configuredPort = port;
            this.port = port;
        }
    }

    static final class Account {
        static int lastId;
        String password, email = "", settings = "";
        int colour = -1;                       // the name colour the user last chose (0x02), kept for the next login
        final int id = ++lastId;               // the user's number: a friend's "kind" in 156/157/158 and 0x08 sub 5/8
        // the friends list, by group ("" is the client's first, unnamed group): friend -> flags (1, 2 hidden = ignored)
        final Map<String, Map<String, Integer>> friends = new LinkedHashMap<>();

        Account(String password) {
            this.password = password;
        }
    }

    final class Conn implements Runnable {
        final int num;
        final Socket socket;
        final OutputStream out;
        byte[] key;
        String nick;
        boolean registered;
        int colour;            // the colour index; 129 and 133 carry colour + 1
        Room room;
        final long since = System.currentTimeMillis();

        Conn(int num, Socket socket) throws IOException {
            this.num = num;
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        String address() {
            return socket.getInetAddress().getHostAddress();
        }

        void send(int type, String payload) {
            byte[] frame = TextUtils.toByteArray(TextUtils.packInt(payload.length() + 3) + (char) type + payload);
            log("#" + num + " -> " + type + " " + show(payload));
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                // the reader sees the loss and cleans up
            }
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                byte[] random = new byte[16];
                RANDOM.nextBytes(random);
                String challenge = TextUtils.bytesToString(random);
                synchronized (ChatServer.this) {
                    key = TextUtils.toKeyBytes(challenge);
                }
                send(138, challenge);
                while (true) {
                    int len = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                    int type = in.readUnsignedByte();
                    if (len < 3) {
                        log("#" + num + " bad frame length " + len);
                        break;
                    }
                    byte[] buf = new byte[len - 3];
                    in.readFully(buf);
                    String payload = TextUtils.bytesToString(buf);
                    log("#" + num + " <- " + code(type) + " " + show(payload));
                    synchronized (ChatServer.this) {
                        handle(this, type, payload);
                    }
                }
            } catch (IOException e) {
                // closed by the client or by stop()
            }
            synchronized (ChatServer.this) {
                log("#" + num + " closed");
                leaveRoom(this);
                conns.remove(this);
                if (nick != null && !online(nick)) {
                    tellFriends(nick, 159, "");
                }
            }
            close(socket);
        }
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static final Scrambler SCRAMBLER = new Scrambler();

    final Properties settings;
    final List<String> roomLines = new ArrayList<>();           // the list as configured, "rooms.<n>" in order
    final Map<Integer, Room> rooms = new LinkedHashMap<>();     // by id
    final Map<String, Account> accounts = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final List<Conn> conns = new ArrayList<>();
    final List<ServerSocket> listeners = new ArrayList<>();
    final String greeting;
    final int capacity;
    ChatHttp http;
    int connCount;
    PrintStream logStream = System.out;

    public ChatServer(Properties settings) {
        this.settings = settings;
        greeting = settings.getProperty("greeting", "");
        capacity = Integer.parseInt(settings.getProperty("room.capacity", "50").trim());
        TreeMap<Integer, String> lines = new TreeMap<>();
        for (String k : settings.stringPropertyNames()) {
            if (k.startsWith("rooms.")) {
                lines.put(Integer.valueOf(k.substring(6)), settings.getProperty(k));
            } else if (k.startsWith("user.")) {
                accounts.put(k.substring(5), new Account(settings.getProperty(k)));
            }
        }
        for (String line : lines.values()) {
            line = line.trim();
            roomLines.add(line);
            String[] f = line.split("\\|", -1);
            if (!line.endsWith("{") && f.length == 4) {     // a room, as NodeTreePanel.parseNode reads it
                Room r = new Room(f[0], Integer.parseInt(f[1].trim()), Integer.parseInt(f[3].trim()));
                r.topic = settings.getProperty("topic." + r.id, "");
                rooms.put(r.id, r);
            }
        }
        for (String k : settings.stringPropertyNames()) {     // friends.<nick>.<group>=friend[:flags],...
            int dot = k.startsWith("friends.") ? k.indexOf('.', 8) : -1;
            Account a = dot > 0 ? accounts.get(k.substring(8, dot)) : null;
            for (String f : a == null ? new String[0] : settings.getProperty(k).split(",")) {
                String[] nf = f.trim().split(":");
                group(a, k.substring(dot + 1)).put(nf[0], nf.length > 1 ? Integer.parseInt(nf[1]) : 0);
            }
        }
    }

    public static ChatServer load(String path) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            p.load(in);
        }
        return new ChatServer(p);
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = load(args.length > 0 ? args[0] : "stubs/chatserver.properties");
        server.start(false);
        System.out.println("[chat] room list for the page's parameter (Codec-encoded): " + Codec.encode(server.roomList()));
        Thread.currentThread().join();
    }

    // Starts on the configured ports, or, with anyFreePorts, each configured port (and the HTTP port) is
    // replaced by a free one: roomList(), portOf() and httpPort() then tell which.
    public synchronized void start(boolean anyFreePorts) throws IOException {
        InetAddress bind = InetAddress.getByName(settings.getProperty("bind", "127.0.0.1").trim());
        if (!bind.isLoopbackAddress()) {
            throw new IllegalArgumentException("bind must be a loopback address: " + bind);
        }
        Map<Integer, Integer> actual = new TreeMap<>();
        for (Room r : rooms.values()) {
            Integer port = actual.get(r.configuredPort);
            if (port == null) {
                ServerSocket ss = listen(bind, anyFreePorts ? 0 : r.configuredPort);
                port = ss.getLocalPort();
                actual.put(r.configuredPort, port);
                log("listening on " + bind.getHostAddress() + ":" + port);
                thread(() -> accept(ss), "chat-accept-" + port);
            }
            r.port = port;
        }
        int httpPort = anyFreePorts ? 0 : Integer.parseInt(settings.getProperty("http.port", "8080").trim());
        http = new ChatHttp(this, listen(bind, httpPort));
        log("http on " + httpBase());
        thread(http::serve, "chat-http");
    }

    public synchronized void stop() {
        for (ServerSocket ss : listeners) {
            close(ss);
        }
        listeners.clear();
        for (Conn c : new ArrayList<>(conns)) {
            close(c.socket);
        }
        log("stopped");
    }

    public synchronized int httpPort() {
        return http.socket.getLocalPort();
    }

    public String httpBase() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    public synchronized int portOf(int roomId) {
        return rooms.get(roomId).port;
    }

    // The room list as the applet's parameter carries it (before Codec), with the live ports and counts.
    public synchronized String roomList() {
        StringBuilder sb = new StringBuilder();
        for (String line : roomLines) {
            String[] f = line.split("\\|", -1);
            Room r = line.endsWith("{") || f.length != 4 ? null : rooms.get(Integer.parseInt(f[1].trim()));
            sb.append(r == null ? line : r.name + "|" + r.id + "|" + r.members.size() + "|" + r.port).append('\n');
        }
        return sb.toString();
    }

    // The live counts page, as NodeTreePanel.loadValues reads it: "0 id|count|id|count..."
    synchronized String countsPage() {
        StringBuilder sb = new StringBuilder("0 ");
        for (Room r : rooms.values()) {
            sb.append(sb.length() > 2 ? "|" : "").append(r.id).append('|').append(r.members.size());
        }
        return sb.toString();
    }

    // For tests: a frame that only an operator or a game's server would send (a 150 status in a room,
    // a kick, ...), pushed as it is to the user's connection in that room. False if there is none.
    public synchronized boolean push(String nick, int roomId, int type, String payload) {
        for (Conn c : conns) {
            if (nick.equalsIgnoreCase(c.nick) && c.room != null && c.room.id == roomId) {
                c.send(type, payload);
                return true;
            }
        }
        return false;
    }

    public void setLog(PrintStream out) {
        logStream = out;
    }

    void log(String s) {
        PrintStream out = logStream;
        synchronized (out) {
            out.println("[chat] " + s);
        }
    }

    // ---- one message from a client ----

    void handle(Conn c, int type, String p) {
        switch (type) {
            case 0x00:
                if (p.length() == 4) {                  // AppHost.encodeStyle after 149: the 4 style bytes
                    if (c.nick != null) {
                        c.colour = colourOf(c.nick, p.charAt(1));
                    }
                    return;
                }
                login(c, p);
                return;
            case 'M':
            case 0x07:
            case '^':
                return;                                 // keep-alive, no private tab left, item acknowledged
        }
        if (c.nick == null) {
            log("#" + c.num + " not logged in: ignored");
            return;
        }
        switch (type) {
            case 'P':
                leaveRoom(c);
                return;
            case 0x01: {                                // Deck.sendText in a room
                String text = stripNul(field(p, 0));
                if (c.room == null || text == null || text.length() == 0) {
                    log("#" + c.num + " room line ignored");
                    return;
                }
                for (Conn m : c.room.members) {
                    m.send(129, "" + (char) (c.colour + 1) + c.nick + '\0' + text);
                }
                return;
            }
            case 0x03: {                                // private line or control byte, already ciphered
                String rawPeer = field(p, 0);
                String peer = stripNul(rawPeer);
                String data = peer == null ? null : field(p, 2 + rawPeer.length());
                Conn to = peer == null ? null : findPeer(peer, c.room);
                if (data == null || to == null) {
                    log("#" + c.num + " private line to " + peer + " not delivered");
                    return;
                }
                to.send(133, "" + (char) (c.colour + 1) + c.nick + '\0' + data);
                return;
            }
            case 0x02:                                  // colour index + 1
                if (p.length() == 1 && p.charAt(0) > 0) {
                    for (Conn o : conns) {
                        if (c.nick.equalsIgnoreCase(o.nick)) {
                            o.colour = p.charAt(0) - 1;
                        }
                    }
                    Account a = accounts.get(c.nick);
                    if (a != null) {
                        a.colour = p.charAt(0) - 1;
                    }
                }
                return;
            case 0x08:
                account(c, p);
                return;
            case 'V': {                                 // where is a user (UserList, InputDialog): 157
                String name = stripNul(field(p, 0));
                if (name != null) {
                    c.send(157, whereIs(name, false));
                }
                return;
            }
            case 'U': {                                 // the state of each friend, after 156: 158
                Account a = accounts.get(c.nick);
                StringBuilder sb = new StringBuilder();
                for (Map<String, Integer> g : a == null ? new ArrayList<Map<String, Integer>>() : a.friends.values()) {
                    for (String f : g.keySet()) {
                        sb.append(whereIs(f, true));
                    }
                }
                c.send(158, sb.toString());
                return;
            }
            case 0x06: {                                // an operator's look-up (Roster, InputDialog): 136; no ranks kept here
                Conn o = findPeer(stripNul(p), c.room);
                if (o != null) {
                    c.send(136, TextUtils.packIpAddress(o.address()) + TextUtils.packIpAddress(o.socket.getLocalAddress().getHostAddress())
                            + TextUtils.packIntBytes((int) ((System.currentTimeMillis() - o.since) / 1000), 4) + o.nick + '\0');
                }
                return;
            }
            default:
                log("#" + c.num + " " + code(type) + " not handled: ignored");
        }
    }

    // The 0x00 record (AppHost.buildPasswordLogin / buildLogin): nick, room name, password proof, header,
    // version, style.
    void login(Conn c, String p) {
        String[] f = new String[6];
        int at = 0;
        for (int i = 0; i < 6; i++) {
            f[i] = field(p, at);
            if (f[i] == null) {
                log("#" + c.num + " malformed login record");
                refuse(c, BAD_LOGIN);
                return;
            }
            at += 2 + f[i].length();
        }
        boolean marked = f[0].startsWith("\u0001");     // a password login
        String nick = stripNul(marked ? f[0].substring(1) : f[0]);
        String roomName = stripNul(f[1]);
        String proof = f[2], header = f[3];
        if (nick.length() == 0 || nick.length() > MAX_NICK || !printable(nick) || f[5].length() != 4) {
            refuse(c, BAD_LOGIN);
            return;
        }
        // the header is the nick padded to 32 chars, XORed with key bytes 2 and 6 (AppHost.buildHeader)
        if (!TextUtils.xorAlternating(header, c.key[2], c.key[6]).startsWith(nick)) {
            log("#" + c.num + " header does not prove the key");
            refuse(c, BAD_LOGIN);
            return;
        }
        Room room = null;
        for (Room r : rooms.values()) {
            if (r.name.equals(roomName) && (room == null || r.port == c.socket.getLocalPort())) {
                room = r;
            }
        }
        if (room == null) {
            refuse(c, NO_SUCH_ROOM);
            return;
        }
        Account acct = accounts.get(nick);
        if (acct != null) {
            if (proof.length() == 0) {
                refuse(c, PASSWORD_NEEDED);
                return;
            }
            if (!SCRAMBLER.derive(c.key, proof).equals(acct.password)) {
                refuse(c, WRONG_PASSWORD);
                return;
            }
        } else if (marked) {
            refuse(c, WRONG_PASSWORD);                  // a password for a name that has none
            return;
        }
        for (Conn o : conns) {
            if (o != c && nick.equalsIgnoreCase(o.nick)
                    && (o.room == room || acct == null && !o.address().equals(c.address()))) {
                refuse(c, NAME_TAKEN);
                return;
            }
        }
        if (c.room != room && room.members.size() >= capacity) {
            refuse(c, ROOM_FULL);
            return;
        }
        boolean firstLogin = !online(nick);
        leaveRoom(c);
        c.nick = nick;
        c.registered = acct != null;
        c.colour = colourOf(nick, f[5].charAt(1));
        c.room = room;
        room.members.add(c);
        log("#" + c.num + " " + nick + (c.registered ? " (registered)" : " (guest)") + " joins " + room.name);
        // 149 to a registered user: [phone bound][rank][0][0] e-mail\0 phone\0 stamp\0 settings (AccountDialog.loadSettings,
        // then AccountDialog.setMode(rank)); a guest's is empty
        c.send(149, acct == null ? "" : "\0" + (char) REGISTERED + "\0\0" + acct.email + '\0' + "" + '\0' + System.currentTimeMillis()
                + '\0' + acct.settings);
        c.send(135, room.topic);
        c.send(131, greeting);
        StringBuilder list = new StringBuilder();
        for (Conn m : room.members) {
            list.append(record(m));
        }
        c.send(132, list.toString());
        for (Conn m : room.members) {
            if (m != c) {
                m.send(128, record(c));
            }
        }
        if (firstLogin) {                               // the friends list once a session; the friends hear of it
            if (acct != null) {
                c.send(156, friendsList(nick, acct));
            }
            tellFriends(nick, 163, room.name);
        }
    }

    // Roster.parseEntries: [b0: icon, special, bold][b1: rank bits 0-3][name]\0; registered users rank 2 (blue)
    static String record(Conn m) {
        return "" + '\0' + (char) (m.registered ? REGISTERED : 0) + m.nick + '\0';
    }

    void refuse(Conn c, int code) {
        c.send(150, "" + (char) code);
    }

    void leaveRoom(Conn c) {
        Room r = c.room;
        if (r == null) {
            return;
        }
        r.members.remove(c);
        c.room = null;
        for (Conn m : r.members) {
            m.send(130, c.nick + '\0');
        }
    }

    // the peer's connection in this room, or else any logged-in connection of the peer
    Conn findPeer(String peer, Room room) {
        Conn any = null;
        for (Conn o : conns) {
            if (peer.equalsIgnoreCase(o.nick)) {
                if (o.room != null && o.room == room) {
                    return o;
                }
                if (any == null || any.room == null) {
                    any = o;
                }
            }
        }
        return any;
    }

    // 0x08: account edits, kept in memory. 0 password (Scrambler-derived with this connection's key),
    // 1 settings string, 3 e-mail; the friend edits (4, 5, 8) are not kept.
    void account(Conn c, String p) {
        int sub = p.length() > 0 ? p.charAt(0) : -1;
        Account acct = accounts.get(c.nick);
        if (sub == 0) {
            String pw = SCRAMBLER.derive(c.key, p.substring(1));
            if (pw.length() == 0) {
                return;
            }
            if (acct == null) {                         // a guest who sets a password registers the name
                accounts.put(c.nick, acct = new Account(pw));
                for (Conn o : conns) {
                    o.registered |= c.nick.equalsIgnoreCase(o.nick);
                }
                log("#" + c.num + " " + c.nick + " registered");
            }
            acct.password = pw;
            log("#" + c.num + " password of " + c.nick + " changed");
            return;
        }
        if (acct != null && sub == 4) {                 // UserList.addFriend: a friend into a group
            String raw = field(p, 1);
            String group = raw == null ? null : stripNul(field(p, 3 + raw.length()));
            if (group != null) {
                String name = stripNul(raw);
                Integer flags = 0;
                for (Map<String, Integer> g : acct.friends.values()) {
                    flags = g.containsKey(name) ? g.remove(name) : flags;
                }
                group(acct, group).put(name, flags);
                log("#" + c.num + " " + c.nick + ": friend " + name + " in group \"" + group + "\"");
            }
            return;
        }
        if (acct != null && (sub == 5 || sub == 8)) {   // UserList.removeEntry, the hide command: by the friend's number
            String idField = field(p, sub == 5 ? 1 : 7), hideField = field(p, 1);
            int id = idField == null || idField.length() != 4 ? 0 : TextUtils.readInt(idField, 0, 4);
            boolean hide = sub == 8 && TextUtils.readInt(hideField, 0, 4) != 0;
            for (Map<String, Integer> g : id > 0 ? acct.friends.values() : new ArrayList<Map<String, Integer>>()) {
                if (sub == 5) {
                    g.keySet().removeIf(f -> idOf(f) == id);
                } else {
                    g.replaceAll((f, flags) -> idOf(f) != id ? flags : hide ? flags | 2 : flags & ~2);
                }
            }
            log("#" + c.num + " " + c.nick + ": friend number " + id + (sub == 5 ? " removed" : hide ? " hidden" : " shown"));
            return;
        }
        String value = stripNul(field(p, 1));
        if (acct == null || value == null || sub != 1 && sub != 3) {
            log("#" + c.num + " account edit " + sub + " ignored");
            return;
        }
        if (sub == 1) {
            acct.settings = value;
        } else {
            acct.email = value;
        }
    }

    // The room's camera picture (Roster.run): code base + the camera's address parameter + a stamp + the nick. That
    // parameter's name is blank, so the page's one value, the Codec-encoded room list, stands in its place.
    synchronized boolean isCamera(String rest) {
        for (Conn c : conns) {
            rest = c.nick != null && rest.endsWith(c.nick) ? rest.substring(0, rest.length() - c.nick.length()) : rest;
        }
        String prefix = rest.replaceFirst("[0-9]+$", "");
        return prefix.length() < rest.length() && !roomLines.isEmpty() && Codec.decode(prefix).startsWith(roomLines.get(0));
    }

    // ---- friends ----

    Map<String, Integer> group(Account a, String name) {
        return a.friends.computeIfAbsent(name, g -> new LinkedHashMap<>());
    }

    int idOf(String nick) {
        Account a = accounts.get(nick);
        return a == null ? 0 : a.id;
    }

    boolean online(String nick) {
        for (Conn o : conns) {
            if (nick.equalsIgnoreCase(o.nick)) {
                return true;
            }
        }
        return false;
    }

    // 156, as UserList.loadEntries reads it: [id:4][nick]\0 [groups] {[friends][group]\0 {[id:4][flags][name]\0}*}*
    String friendsList(String nick, Account a) {
        StringBuilder sb = new StringBuilder(TextUtils.packIntBytes(a.id, 4) + nick + '\0' + (char) a.friends.size());
        for (Map.Entry<String, Map<String, Integer>> g : a.friends.entrySet()) {
            sb.append((char) g.getValue().size()).append(g.getKey()).append('\0');
            for (Map.Entry<String, Integer> f : g.getValue().entrySet()) {
                sb.append(TextUtils.packIntBytes(idOf(f.getKey()), 4)).append((char) (int) f.getValue()).append(f.getKey()).append('\0');
            }
        }
        return sb.toString();
    }

    // a user's record in 157/158 (UserList.parseEntries): [id:4][name]\0, and when online the number of rooms and
    // per room [room id:2][room name]\0[rank:4]; in a list of several, an offline one has 0 rooms
    String whereIs(String name, boolean inList) {
        StringBuilder rows = new StringBuilder();
        int n = 0;
        for (Conn o : conns) {
            if (name.equalsIgnoreCase(o.nick) && o.room != null) {
                n++;
                rows.append(TextUtils.packIntBytes(o.room.id, 2)).append(o.room.name).append('\0')
                        .append(TextUtils.packIntBytes(o.registered ? REGISTERED : 0, 4));
            }
        }
        return TextUtils.packIntBytes(idOf(name), 4) + name + '\0' + (n > 0 || inList ? (char) n + rows.toString() : "");
    }

    // 163 (online, with the room) or 159 (offline) to each user who has nick among the friends: nick\0info\0
    void tellFriends(String nick, int type, String info) {
        List<String> told = new ArrayList<>();
        for (Conn o : conns) {
            Account a = o.nick == null ? null : accounts.get(o.nick);
            if (a != null && !told.contains(o.nick) && a.friends.values().stream().anyMatch(g -> g.containsKey(nick))) {
                told.add(o.nick);
                o.send(type, nick + '\0' + info + '\0');
            }
        }
    }

    // the name colour: the one the user last chose (0x02, kept per account), else the style's colour byte
    int colourOf(String nick, char styleColour) {
        Account a = accounts.get(nick);
        return a != null && a.colour >= 0 ? a.colour : styleColour;
    }

    // ---- helpers ----

    // a field [len:u16 LE][bytes] at offset, or null
    static String field(String p, int at) {
        if (at < 0 || at + 2 > p.length()) {
            return null;
        }
        int n = TextUtils.readInt(p, at, 2);
        return at + 2 + n > p.length() ? null : p.substring(at + 2, at + 2 + n);
    }

    static String stripNul(String s) {
        return s != null && s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
    }

    static boolean printable(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) <= ' ' || s.charAt(i) == 0x7f) {
                return false;
            }
        }
        return true;
    }

    static String code(int type) {
        return type >= 0x21 && type < 0x7f ? "'" + (char) type + "'" : String.format("0x%02x", type);
    }

    // a payload as a log can show it: printable ASCII as is, other bytes as \xNN
    static String show(String p) {
        StringBuilder sb = new StringBuilder("(" + p.length() + ") \"");
        for (int i = 0; i < p.length() && i < 160; i++) {
            char ch = p.charAt(i);
            if (ch >= 0x20 && ch < 0x7f && ch != '\\' && ch != '"') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\x%02x", ch & 0xff));
            }
        }
        return sb.append(p.length() > 160 ? "\"..." : "\"").toString();
    }

    ServerSocket listen(InetAddress bind, int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(bind, port));
        listeners.add(ss);
        return ss;
    }

    void accept(ServerSocket ss) {
        try {
            while (true) {
                Socket s = ss.accept();
                Conn c;
                synchronized (this) {
                    c = new Conn(++connCount, s);
                    conns.add(c);
                    log("#" + c.num + " connected from " + c.address() + " on port " + s.getLocalPort());
                }
                thread(c, "chat-conn-" + c.num);
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    static void thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    static void close(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
        }
    }
}
