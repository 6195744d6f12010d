/*
 * Stand-in for the chat site's short-message service, which cannot be had: what the composer
 * (chat.ui.ComposeDialog) asks of it is stored here and answered from what it was sent; no gateway sends anything on.
 * Each request is the code base + AppHost.nextNonce() (a stamp, a hex hash, Codec(nick)) + the rest. The page and
 * parameter names and the separators between the parts are blank in the client, so the service reads the rest as:
 *   delete   the number of a message (ItemListPanel.deleteMessage): removed if the user sent or received it, "0";
 *   history  Codec(recipient) (ComposeDialog.loadList): the recipient is a known user, or earlier messages end
 *            with it; answered with the messages between the two as records "id;flag;sender;stamp;text"
 *            (ItemListPanel.parseItem), joined by \2;
 *   send     Codec(text) + Codec(recipient), glued (ComposeDialog.handleAction): stored as it came, answered
 *            "0;;;stamp" (error code 0, the two lines of the reply, the stamp the composer shows).
 * A rest of nine digits or none is AccountDialog's phone check (none: unbinding): a registered user gets "1" (the
 * number taken, not bound yet), anyone else "0;;;".
 */
package chatserver;

import codec.Codec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ShortMessages {
    final ChatServer server;
    final List<String[]> stored = new ArrayList<>();   // {id, sender, the rest as it came, stamp}
    int lastId;

    ShortMessages(ChatServer server) {
        this.server = server;
    }

    synchronized String answer(String page) {
        String nick = null, e = "";
        synchronized (server) {
            for (ChatServer.Conn c : server.conns) {
                String n = c.nick == null ? "" : Codec.encode(c.nick);
                int at = n.length() > e.length() ? page.indexOf(n) : -1;
                if (at > 0 && page.substring(0, at).matches("[0-9]+[0-9a-f]{64}")) {
                    nick = c.nick;
                    e = n;
                }
            }
        }
        String from = nick, me = e, rest = nick == null ? "" : page.substring(page.indexOf(e) + e.length());
        if (rest.matches("[0-9]{9}|")) {
            synchronized (server) {
                if (nick != null && server.accounts.containsKey(nick)) {
                    server.log("phone check of " + nick + ": \"" + rest + "\" taken");
                    return "1";
                }
            }
            return "0;;;";
        }
        if (rest.matches("[0-9]+")) {
            boolean gone = stored.removeIf(m -> m[0].equals(rest) && (m[1].equals(from) || m[2].endsWith(me)));
            server.log("short messages: " + nick + " deletes #" + rest + (gone ? "" : ": none such"));
            return "0";
        }
        String to = Codec.decode(rest);
        StringBuilder list = new StringBuilder();
        for (String[] m : stored) {
            String end = m[1].equals(nick) && m[2].endsWith(rest) ? rest : m[1].equals(to) ? e : null;
            if (end != null && m[2].length() > end.length() && m[2].endsWith(end)) {
                list.append(list.length() > 0 ? "\u0002" : "").append(m[0]).append(";N;").append(m[1]).append(';')
                        .append(m[3]).append(';').append(Codec.decode(m[2].substring(0, m[2].length() - end.length())));
            }
        }
        synchronized (server) {
            if (list.length() > 0 || server.accounts.containsKey(to) || server.online(to)) {
                server.log("short messages: history of " + nick + " with " + ChatServer.show(to));
                return list.toString();
            }
        }
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        stored.add(new String[] {"" + ++lastId, nick, rest, stamp});
        server.log("short messages: #" + lastId + " from " + nick + " stored: " + ChatServer.show(rest));
        return "0;;;" + stamp;
    }
}
