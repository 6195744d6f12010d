/*
 * Stand-in for the chat site's web server, which cannot be had: written from what the client fetches
 * (INTChat.getHTMLPage, downloadImage, getImageBytes; chat.ui.Theme; NodeTreePanel.loadValues).
 * A small HTTP/1.0 GET server on a ServerSocket (no jdk.httpserver under --limit-modules java.desktop);
 * every answer has Content-Length and Date, as getHTMLPage/getImageBytes read them.
 *
 * Paths, by prefix (the test fixture hands these base addresses to the applet):
 *   /img/          INTChat's image base. The empty name is the 48-icon sprite sheet (15x15 icons in a row);
 *                  Theme.loadAssets asks the same URL for the footer strip (5 cells of 28x24), so the sheet
 *                  is 720x24. Any other name (Theme.loadAssets asks image base + the room-list parameter for
 *                  startButtonSkin; the banner and back image ask the same) is the 27x72 startButtonSkin (3x3
 *                  cells of 9x24).
 *   /skins/<label> Theme.skinUrl: the skin sheet that Theme.sliceSheet cuts (365x184, palette at 69,56),
 *                  in the label's own colours (PlaceholderArt.skinSheet).
 *   /items/, /local/  Theme.baseUrl and localUrl: a small placeholder picture.
 *   /code/         INTChat's code base address (pages): a short plain page "0;;;", or "1" to a registered
 *                  user's phone check (ShortMessages); the camera picture (ChatServer.isCamera) is a picture;
 *                  the composer's requests go to the short-message service (ShortMessages).
 *   /extra/        INTChat's extra base: the live counts "0 id|count|id|count..." of the chat rooms.
 *   anything else  a small placeholder picture.
 * A base address that the client puts in front of another absolute one (downloadImage puts the image
 * base before Theme's URLs) is read from the last "scheme://host" on.
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

class ChatHttp {
    final ChatServer server;
    final ServerSocket socket;
    final ShortMessages messages;

    ChatHttp(ChatServer server, ServerSocket socket) {
        this.server = server;
        this.socket = socket;
        this.messages = new ShortMessages(server);
    }

    void serve() {
        try {
            while (true) {
                Socket s = socket.accept();
                ChatServer.thread(() -> answer(s), "chat-http-conn");
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    void answer(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String h = request; h != null && h.length() > 0; ) {
                h = in.readLine();                     // the headers are not needed
            }
            if (request == null) {
                return;
            }
            int a = request.indexOf(' '), b = request.lastIndexOf(' ');     // GET <target> HTTP/1.x
            String method = a < 0 ? request : request.substring(0, a);
            String target = a < 0 ? "/" : b > a ? request.substring(a + 1, b) : request.substring(a + 1);
            String path = path(target);
            int status = 200;
            String type;
            byte[] body;
            if (!method.equals("GET") && !method.equals("HEAD")) {
                status = 501;
                type = "text/plain";
                body = new byte[0];
            } else if (path.equals("/img/")) {
                type = "image/png";
                body = PlaceholderArt.spriteSheet();
            } else if (path.startsWith("/img/")) {
                type = "image/png";
                body = PlaceholderArt.startButtonSkin();
            } else if (path.startsWith("/skins/")) {
                type = "image/png";
                body = PlaceholderArt.skinSheet(path.substring(7));
            } else if (path.startsWith("/code/") && server.isCamera(path.substring(6))) {
                type = "image/png";
                body = PlaceholderArt.picture();
            } else if (path.startsWith("/code/")) {
                type = "text/plain";
                body = messages.answer(path.substring(6)).getBytes(StandardCharsets.ISO_8859_1);
            } else if (path.startsWith("/extra/")) {
                type = "text/plain";
                body = server.countsPage().getBytes(StandardCharsets.ISO_8859_1);
            } else {
                type = "image/png";
                body = PlaceholderArt.picture();
            }
            String head = "HTTP/1.0 " + status + (status == 200 ? " OK" : " Not Implemented") + "\r\n"
                    + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)) + "\r\n"
                    + "Content-Type: " + type + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            // logged before the answer goes out (as Conn.send logs a frame): a client with its answer finds the line
            server.log("http " + method + " " + ChatServer.show(target) + " -> " + status + " " + type + " " + body.length + " bytes");
            OutputStream out = sock.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (method.equals("GET")) {
                out.write(body);
            }
            out.flush();
        } catch (IOException e) {
            server.log("http " + e);
        }
    }

    // the path of a request target, from the last "scheme://host" on, without the query
    static String path(String target) {
        int scheme = target.lastIndexOf("://");
        if (scheme >= 0) {
            int slash = target.indexOf('/', scheme + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        return q < 0 ? target : target.substring(0, q);
    }
}
