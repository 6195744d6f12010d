/*
 * Pairs a type code with text and an integer value, and defines the type codes and escape strings
 * used for inline formatting.
 */
package app.client;

public class Token {
    String text;
    char type;
    int value;

    public Token(char type, String text, int value) {
        this.text = text;
        this.type = type;
        this.value = value;
    }
    public static final char TYPE_BOLD   = (char)1;
        public static final char TYPE_ITALIC = (char)2;
        public static final char TYPE_COLOR  = (char)3;
    public static final char TYPE_RESET  = (char)5;
    public static final char TYPE_LINK   = (char)6;
    public static final char TYPE_NICK   = (char)7;
    public static final char TYPE_TAB    = (char)8;
    public static final char TYPE_NEWLINE= (char)9;
    public static final char TYPE_BREAK  = (char)10;
    /**
     * These codes reuse values already taken above, for example TYPE_BOLD_OFF, TYPE_ALT and
     * TYPE_FLAG all equal TYPE_BOLD, so a code alone does not tell them apart.
     */
    public static final char TYPE_BOLD_OFF  = (char)1;
    public static final char TYPE_ITALIC_OFF= (char)2;
    public static final char TYPE_ALT       = (char)1;
    public static final char TYPE_ALT_OFF   = (char)2;
    public static final char TYPE_FLAG      = (char)1;
    public static final char TYPE_FLAG_OFF  = (char)2;
    public static final char TYPE_LEVEL     = (char)4;
    public static final char TYPE_LEVEL_OFF = (char)5;
    public static final char TYPE_ICON      = (char)14;
    public static final char TYPE_EMOTE     = (char)15;
    // Two-character escape sequences
    public static final String ESCAPE_BOLD = "" + (char)2 + (char)1;
    /**
     * Each escape is char 2 followed by a type code; the leading string literal makes +
     * concatenate the chars instead of adding them as ints.
     */
    public static final String ESCAPE_BOLD_OFF = "" + (char)2 + (char)2;
    public static final String ESCAPE_ICON = "" + (char)2 + (char)14;
    public static final String ESCAPE_ICON_ALT = "" + (char)2 + (char)15;
    public static final String ESCAPE_BOLD_OFF_ALT = "" + (char)2 + (char)2; // same as ESCAPE_BOLD_OFF
}
