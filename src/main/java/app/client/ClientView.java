/*
 * Declares the client-side view contract: a fixed table of command names with index constants for
 * some of them, plus methods to apply display state, load an image and draw styled text onto a
 * component.
 */
package app.client;

import java.awt.Component;
import java.awt.Image;

public interface ClientView {
    // Command names, indexed by the CMD_ constants.
    short CMD_WHEREIS      = 0;
    /**
     * Reserved indexes 1 and 5 map to empty strings in commandNames, as do positions 24, 37 and
     * 50.
     */
    short CMD_RESERVED_1   = 1;
    short CMD_PRIV         = 2;
    short CMD_KICK         = 3;
    short CMD_KICKIP       = 4;
    short CMD_RESERVED_5   = 5;
    short CMD_BANALL       = 6;
    short CMD_BANIP        = 7;
    short CMD_BANIPALL     = 8;
    short CMD_BANNET       = 9;
    short CMD_BANNETALL    = 10;
    /**
     * As an interface field this array is implicitly public, static and final; only the reference
     * is fixed, and the position of each name is its command index, so inserting an entry shifts
     * every later command.
     */
    String[] commandNames   = new String[] {
            "whereis", "", "priv", "kick", "kickip",                  // 0-4
            "", "banall", "banip", "banipall", "bannet",              // 5-9
            "bannetall",                                              // 10
            "bantime", "whois", "info", "topic", "motd",              // 11-15
            "ignored", "join", "unban", "unbanip", "unbannet",        // 16-20
            "unbanall", "unbanipall", "unbannetall",                  // 21-23
            "",                                                       // 24
            "blue", "blueall",                                        // 25-26
            "ignore", "privall", "moderate", "moderateoff",           // 27-30
            "guest", "unguest",                                       // 31-32
            "guestoff", "newguest", "save", "alive", "",              // 33-37
            "msg",                                                    // 38
            "help", "ignoreoff", "debug",                             // 39-41
            "errors", "moderatehidden", "moderated",                  // 42-44
            "exit", "quiz", "scores", "quizoff",                      // 45-48
            "highlist", ""                                            // 49-50
    };

    void applyState(boolean moderated, boolean hidden, boolean lurker, int outlineColor, int outlineWidth);

    Image loadImage(String path, boolean useCache);

    void drawText(Component target, int style, String text, int x, int y);
}
