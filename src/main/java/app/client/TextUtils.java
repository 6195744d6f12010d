/*
 * Static helpers for the client's text handling. A small XOR string decoder supplies the lookup
 * arrays, and the other methods convert between strings and little-endian integers, IPv4 text and
 * packed form, and bytes and Latin-1 strings; they also cache fonts and draw bevels. Character
 * folding, variant and replacement lookups and collation read shared static maps that the
 * constructor fills once. So one TextUtils must be constructed before foldToLower, collationKey,
 * compareKeys, mapLetters, replaceLocalChars, toAscii or toAsciiChar handle characters that reach
 * a map. Strings are treated as one byte per char: toByteArray keeps the low 8 bits and
 * decodeLatin1 maps each byte back to 0-255, so the XOR helpers round-trip only for chars up to
 * 255.
 */
package app.client;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;

public final class TextUtils
{
    public static boolean traceEnabled = false;
    public static boolean traceErrors = false;
    /**
     * Two-char little-endian form of 4 built by packInt: char 4, then char 0. packInt reads no
     * other static field, so this works even though it is initialized first.
     */
    public static String defaultPacked = packInt(4);

    /**
     * Twelve entries, the same count as palette below.
     */
    public static final String[] colorNames = {decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString("")};
    public static final Color[] palette = {Color.black, new Color(0,
            0x99, 0xff), new Color(0, 0, 0x99), Color.magenta,
            new Color(0x66, 0x66, 0x66), new Color(0, 0xcc, 0x33),
            new Color(0, 0x99, 0x33), new Color(0xff, 0x99, 0),
            new Color(0xff, 0x66, 0), new Color(0x99, 0, 0), Color.blue,
            Color.red};

    public static final String[] symbols = {decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""), decryptString(""),
        decryptString(""), decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString("")};

    public static final String[] words = {decryptString(""),
        decryptString(""), decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString("")};

    /**
     * Indexed 0 to 29. Entries 0 and 1 stay zero, and the static block fills 2 to 29 with values
     * that never decrease, running from 1 up to 18.
     */
    public static final short[] widthTable = new short[30];

    static
    {
        widthTable[2] = 1;
        widthTable[3] = 2;
        widthTable[4] = 3;
        widthTable[5] = 3;
        widthTable[6] = 4;
        widthTable[7] = 5;
        widthTable[8] = 6;
        widthTable[9] = 6;
        widthTable[10] = 7;
        widthTable[11] = 7;
        widthTable[12] = 8;
        widthTable[13] = 8;
        widthTable[14] = 9;
        widthTable[15] = 9;
        widthTable[16] = 10;
        widthTable[17] = 10;
        widthTable[18] = 11;
        widthTable[19] = 11;
        widthTable[20] = 12;
        widthTable[21] = 12;
        widthTable[22] = 13;
        widthTable[23] = 14;
        widthTable[24] = 14;
        widthTable[25] = 15;
        widthTable[26] = 15;
        widthTable[27] = 16;
        widthTable[28] = 17;
        widthTable[29] = 18;
    }

    /**
     * Eight family names, used as the first index of fontCache by getFont.
     */
    public static final String[] fontFamilies = new String[]{decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString(""), decryptString(""),
        decryptString("")};
    public static final String[] encodings = new String[]{decryptString(""),
        decryptString(""), decryptString(""),
        decryptString("")};
    /**
     * Point sizes for getFont's third index, so valid size indices are 0 to 3.
     */
    public static final short[] fontSizes = new short[]{11, 12, 14, 16};

    /**
     * Style index 0 to 3 selects plain, bold, italic or bold-italic for getFont.
     */
    private static final short[] fontStyles = new short[]{Font.PLAIN,
            Font.BOLD, Font.ITALIC, (Font.BOLD | Font.ITALIC)};
    /**
     * Lazily filled 8 x 4 x 4 cache; a slot stays null until getFont first asks for that family,
     * style and size.
     */
    public static Font[][][] fontCache = new Font[fontFamilies.length][fontStyles.length][fontSizes.length];
    public static Color backgroundColor = new Color(240, 240, 240);
    /**
     * Row layout the constructor assumes: lowerMap maps [1] to [0], foldMap maps [1] to [2], and
     * variantMap maps each of [2] onward back to [1]. A row shorter than three chars would throw
     * while foldMap is built.
     */
    static final char[][] foldingPairs = {};

    /**
     * Each row is a from/to pair copied into replacementMap as [0] to [1].
     */
    static final char[][] mappingPairs = {};

    /**
     * Filled only by the constructor; until then, a lookup through these maps fails with a
     * NullPointerException.
     */
    static Hashtable lowerMap = null;
    static Hashtable variantMap = null;
    static Hashtable foldMap = null;
    static Hashtable replacementMap = null;

    /**
     * These stay false until a TextUtils is constructed, and each keeps its value when its
     * property is missing.
     */
    public static boolean isWindows = false;
    public static boolean isMac = false;
    public static boolean isLinux = false;
    public static boolean isSolaris = false;

    /**
     * Built by the constructor or by the first parseTimestamp call, always with Locale.US.
     */
    static SimpleDateFormat dateFormat = null;

    public static Random random = null;

    /**
     * XORs each char with a key picked by its index modulo 5 (0:119, 1:19, 2:31, 3:81, 4:82), so
     * the char at index 7 is XORed with 31. The output has the same length as the input, and
     * running it through again restores the input.
     */
    private static String decryptString(String encoded)
    {
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        for (int index = 0; index < length; index++)
        {
            int position = index;
            char ch = chars[position];
            int key;

            switch ((index % 5))
            {
            case 1:
                key = 19;
                break;

            case 2:
                key = 31;
                break;

            case 3:
                key = 81;
                break;

            case 4:
                key = 82;
                break;

            default:
                key = 119;
                break;
            }

            chars[position] = (char) (ch ^ key);
        }

        return new String(chars);
    }

    /*
     * Loads and initializes all static lookup tables and platform detection data.
     */
    public TextUtils()
    {
        // The field initializer already builds the cache, so this branch only runs if fontCache
        // has been set to null.
        if (fontCache == null)
        {
            fontCache = new Font[fontFamilies.length][fontStyles.length][fontSizes.length];
        }

        // The platform flags are recomputed on every construction, unlike the maps below, which
        // are built only while still null. Any exception, such as a SecurityException from
        // System.getProperty, skips the remaining checks and leaves those flags as they were.
        try
        {
            String osVersion = System.getProperty(decryptString(""));
            if (osVersion != null)
            {
                TextUtils.isWindows = osVersion.equals(decryptString(""));
            }

            String osName = System.getProperty(decryptString(""));
            if (osName != null)
            {
                TextUtils.isMac = osName.startsWith(decryptString(""));
            }

            String osBase = System.getProperty(decryptString(""));
            if (osBase != null)
            {
                // Linux and Solaris each accept either of two prefixes, and both stay false when
                // the value matches none of them.
                TextUtils.isLinux = osBase.startsWith(decryptString("")) || osBase.startsWith(decryptString(""));
                TextUtils.isSolaris = osBase.startsWith(decryptString("")) || osBase.startsWith(decryptString(""));
            }
        }
        catch (Exception ignored)
        {
        }

        // Each map is built once and then shared by every instance and every static caller.
        if (TextUtils.lowerMap == null)
        {
            TextUtils.lowerMap = new Hashtable();
            int rawIndex = 0;

            while (rawIndex < foldingPairs.length)
            {
                TextUtils.lowerMap.put(new Character(foldingPairs[rawIndex][1]),
                    new Character(foldingPairs[rawIndex][0]));
                ++rawIndex;
            }
        }

        if (TextUtils.variantMap == null)
        {
            TextUtils.variantMap = new Hashtable();
            short rawIndex = 0;

            while (rawIndex < foldingPairs.length)
            {
                Character charObj = new Character(foldingPairs[rawIndex][1]);
                // Index 2 onward holds the variants of the base char at index 1; each variant maps
                // back to that base.
                short innerIndex = 2;

                while (true)
                {
                    if (innerIndex >= foldingPairs[rawIndex].length)
                    {
                        break;
                    }
                    TextUtils.variantMap.put(new Character(foldingPairs[rawIndex][innerIndex]), charObj);
                    ++innerIndex;
                }

                ++rawIndex;
            }
        }

        if (TextUtils.foldMap == null)
        {
            TextUtils.foldMap = new Hashtable();
            int i = 0;

            while (i < foldingPairs.length)
            {
                TextUtils.foldMap.put(new Character(foldingPairs[i][1]),
                    new Character(foldingPairs[i][2]));
                ++i;
            }
        }

        if (TextUtils.dateFormat == null)
        {
            // Fixed to Locale.US, so locale-sensitive fields in the pattern parse the same
            // whatever the default locale is.
            TextUtils.dateFormat = new SimpleDateFormat(decryptString(""), Locale.US);
        }

        if (TextUtils.replacementMap == null)
        {
            TextUtils.replacementMap = new Hashtable();
            int i = 0;

            while (i < mappingPairs.length)
            {
                TextUtils.replacementMap.put(new Character(mappingPairs[i][0]),
                    new Character(mappingPairs[i][1]));
                ++i;
            }
        }

        if (TextUtils.random == null)
        {
            TextUtils.random = new Random();
        }
    }

    /**
     * Prints the label, then up to the first 100 chars of value as decimal numbers, each followed
     * by the same separator, then a newline. Chars are cast to byte, so 'é' (233) prints as -23. A
     * null value prints just the label line.
     */
    public static void printLabeled(String label, String value)
    {
        System.out.print(label + decryptString(""));

        if (value != null)
        {
            int i = 0;

            while (true)
            {
                if ((i >= value.length()) || (i >= 100))
                {
                    break;
                }

                System.out.print("" + (byte) value.charAt(i) + decryptString(""));
                ++i;
            }
        }

        System.out.println("");
    }

    /**
     * Reads two hex digits at a time and XORs each value with 0xff, so "BE" becomes 0x41, the char
     * 'A'. Parsing stops at the first bad pair or a lone trailing digit; the exception is
     * swallowed and the chars decoded so far are returned.
     */
    public static String unhexDecode(String source)
    {
        int i = 0;
        StringBuffer buffer = new StringBuffer(source.length() / 2);

        try
        {
            for (; i < source.length(); i += 2)
            {
                buffer.append((char) (Integer.parseInt(source.substring(i, i + 2), 16) ^ 0xff));
            }
        }
        catch (Exception ignored)
        {
        }

        return buffer.toString();
    }

    /**
     * One byte per char, keeping only the low 8 bits, so chars above 255 lose their high byte.
     */
    public static byte[] toByteArray(String source)
    {
        int i = 0;
        byte[] buffer = new byte[source.length()];

        while (i < buffer.length)
        {
            buffer[i] = (byte) source.charAt(i);
            ++i;
        }

        return buffer;
    }

    /**
     * dest needs room for source.length() bytes from start. Otherwise an
     * ArrayIndexOutOfBoundsException stops the copy part way, with the earlier bytes already
     * written.
     */
    public static void copyToBytes(String source, byte[] dest, int start)
    {
        int i = 0;

        while (i < source.length())
        {
            dest[i + start] = (byte) source.charAt(i);
            ++i;
        }
    }

    /**
     * Only the first four chars count, because the three-argument readInt caps length at 4.
     */
    public static int readInt(String source)
    {
        return readInt(source, 0, source.length());
    }

    public static int readInt(String source, int offset, int length)
    {
        int i = 0;
        int packed = 0;

        if (length > 4)
        {
            length = 4;
        }

        for (; i < length; ++i)
        {
            packed = packed | ((source.charAt(i + offset) & 0xFF) << (8 * i));
        }

        return packed;
    }

    /**
     * Byte version of readInt. The 0xFF mask stops negative bytes from sign-extending, so bytes
     * {-1, 0} give 255, not -1.
     */
    public static int readIntLe(byte[] data, int start, int length)
    {
        int i = 0;
        int value = 0;

        if (length > 4)
        {
            length = 4;
        }

        for (; i < length; ++i)
        {
            value = value | ((data[i + start] & 0xFF) << (8 * i));
        }

        return value;
    }

    public static long readLong(byte[] buffer, int start, int length)
    {
        int i = 0;
        long result = 0L;

        if (length > 8)
        {
            length = 8;
        }

        while (i < length)
        {
            // The cast to long before shifting is needed: an int shift by 32 or more wraps modulo
            // 32 and would fold bytes 4-7 onto the low bytes.
            result |= ((long) (buffer[i + start] & 0xFF)) << (8 * i);
            ++i;
        }

        return result;
    }

    public static String formatIpv4(int ipInt)
    {
        int i = 1;
        StringBuffer sb = new StringBuffer(4);
        byte node = (byte) (ipInt & 0xFF);

        // Bytes above 127 come out negative after the cast, so 256 is added back: 0xFF gives -1
        // and prints as 255.
        if (node < 0)
        {
            sb.append(256 + node);
        }
        else
        {
            sb.append(node);
        }

        // Runs for shifts of 8, 16 and 24, producing the three octets after the first.
        while (true)
        {
            sb.append('.');
            node = (byte) ((ipInt >> (8 * i)) & 0xFF);

            if (node < 0)
            {
                sb.append(256 + node);
            }
            else
            {
                sb.append(node);
            }

            ++i;

            if (i >= 4)
            {
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Four chars, lowest byte first, each holding one octet value from 0 to 255. An address that
     * parseIpAddress rejects yields four zero chars.
     */
    public static String packIpAddress(String address)
    {
        int ip = parseIpAddress(address);
        StringBuffer sb = new StringBuffer(4);

        for (int i = 0; i < 4; ++i)
        {
            char node = (char) ((ip >> (8 * i)) & 0xFF);

            if (node < 0)
            {
                sb.append(256 + node);
            }
            else
            {
                sb.append(node);
            }
        }

        return sb.toString();
    }

    public static int[] parseIntPair(String input)
    {
        String trimmed = input.trim();
        int spaceIdx = trimmed.indexOf(' ');

        if (spaceIdx < 0)
        {
            return null;
        }

        int firstVal = parseIpAddress(trimmed.substring(0, spaceIdx));

        if (firstVal == 0)
        {
            return null;
        }

        int secondVal = parseIpAddress(trimmed.substring(spaceIdx + 1, trimmed.length()));

        if (secondVal == 0)
        {
            return null;
        }

        return new int[]
            {
                firstVal, secondVal
            };
    }

    public static int parseIpAddress(String input)
    {
        input = input.trim();
        int offset = 0;
        byte[] parts = new byte[4];

        try
        {
            int i = 0;
            boolean invalid = false;

            while (true)
            {
                // 46 is '.'. If fewer than three dots exist, indexOf returns -1, substring throws,
                // and the catch returns 0.
                int dotIdx = input.indexOf(46, offset);
                Integer value = Integer.valueOf(input.substring(offset, dotIdx));

                if ((value.intValue() < 0) || (value.intValue() > 255))
                {
                    invalid = true;
                    break;
                }

                // byteValue turns 192 into -64; readIntLe masks it back to 192.
                parts[i] = value.byteValue();
                offset = dotIdx + 1;
                ++i;

                if (i >= 3)
                {
                    break;
                }
            }

            if (!invalid)
            {
                // The rest must be a single number, so "1.2.3.4.5" fails here with a
                // NumberFormatException.
                Integer lastValue = Integer.valueOf(input.substring(offset, input.length()));

                if ((lastValue.intValue() < 0) || (lastValue.intValue() > 255))
                {
                    invalid = true;
                }
                else
                {
                    parts[3] = lastValue.byteValue();
                }
            }

            if (invalid)
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            return 0;
        }

        return readIntLe(parts, 0, 4);
    }

    /**
     * Keeps empty parts: "a,,b" split on ',' gives ["a", "", "b"]. A trailing delimiter adds a
     * final empty part, and an empty input gives one empty string.
     */
    public static String[] splitOn(String input, char delimiter)
    {
        int i = 0;
        int regionStart = 0;
        int regionEnd = -1;
        int partCount = 1 + countChar(input, delimiter);
        String[] parts = new String[partCount];

        while (i < partCount)
        {
            // regionEnd starts at -1, so the first part begins at index 0.
            regionStart = regionEnd + 1;
            regionEnd = input.indexOf(delimiter, regionStart);

            if (regionEnd < 0)
            {
                regionEnd = input.length();
            }

            parts[i] = input.substring(regionStart, regionEnd);
            ++i;
        }

        return parts;
    }

    public static int countChar(String input, char delimiter)
    {
        int count = 0;
        int i = 0;

        while (true)
        {
            if (i >= input.length())
            {
                break;
            }

            if (input.charAt(i) == delimiter)
            {
                ++count;
            }

            ++i;
        }

        return count;
    }

    /**
     * Creates each font once and reuses it after that. The indices must lie within 0-7, 0-3 and
     * 0-3, or the array access throws.
     */
    public static Font getFont(int familyIndex, int styleIndex, int sizeIndex)
    {
        if (fontCache[familyIndex][styleIndex][sizeIndex] == null)
        {
            fontCache[familyIndex][styleIndex][sizeIndex] = new Font(
                    fontFamilies[familyIndex], fontStyles[styleIndex],
                    fontSizes[sizeIndex]);
        }

        return fontCache[familyIndex][styleIndex][sizeIndex];
    }

    /**
     * Sums per-char widths from chars[start] up to but not including chars[end]; equal start and
     * end give 0.
     */
    public static int charsWidth(FontMetrics metrics, char[] chars, int start, int end)
    {
        int width = 0;

        for (int i = start; i < end; ++i)
        {
            width = width + metrics.charWidth(chars[i]);
        }

        return width;
    }

    /**
     * Draws two nested one-pixel frames. Without invert, the inner top-left lines are black, the
     * inner bottom-right light gray, the outer bottom-right white and the outer top-left gray.
     * With invert these become white, gray, black and light gray, so light and dark edges trade
     * sides.
     */
    public static void drawBevel(Graphics graphics, int startX, int startY,
        int width, int height, boolean invert)
    {
        if (invert)
        {
            graphics.setColor(Color.white);
        }
        else
        {
            graphics.setColor(Color.black);
        }

        // Inner top and left edges, one pixel in from the starting corner.
        graphics.drawLine(startX + 1, startY + 1, startX + width - 2, startY + 1);
        graphics.drawLine(startX + 1, startY, startX + 1, startY + height - 1);

        if (invert)
        {
            graphics.setColor(Color.gray);
        }
        else
        {
            graphics.setColor(Color.lightGray);
        }

        // Inner bottom and right edges, one pixel in from the far sides.
        graphics.drawLine(startX + 1, (startY + height) - 2, (startX + width) - 1,
            (startY + height) - 2);
        graphics.drawLine((startX + width) - 2, startY, (startX + width) - 2,
            (startY + height) - 1);

        if (invert)
        {
            graphics.setColor(Color.black);
        }
        else
        {
            graphics.setColor(Color.white);
        }

        // Outer bottom and right edges, on the last row and column of the rectangle.
        graphics.drawLine(startX + 1, (startY + height) - 1, (startX + width) - 1,
            (startY + height) - 1);
        graphics.drawLine((startX + width) - 1, startY, (startX + width) - 1,
            (startY + height) - 1);

        if (invert)
        {
            graphics.setColor(Color.lightGray);
        }
        else
        {
            graphics.setColor(Color.gray);
        }

        // Outer top and left edges, along startX and startY themselves.
        graphics.drawLine(startX, startY, startX, (startY + height) - 2);
        graphics.drawLine(startX, startY, (startX + width) - 2, startY);

        // Toggles the shared state flag
        if (BasePanel.flag)
        {
            // Only ever moves the flag from true to false; a false flag stays false.
            BasePanel.flag = !BasePanel.flag;
        }
    }

    /**
     * Keeps ASCII A-Z and a-z and passes every other char through toVariant. toVariant leaves
     * chars below 140 alone and looks up the rest in variantMap, so the constructor must have run.
     */
    public static String mapLetters(String input)
    {
        StringBuffer buffer = new StringBuffer(input);
        int i = 0;

        for (; i < input.length(); ++i)
        {
            boolean isLetter = (((input.charAt(i) >= 97) && (input.charAt(i) <= 122))) || ((input.charAt(i) >= 65) && (input.charAt(i) <= 90));

            if (!isLetter)
            {
                buffer.setCharAt(i, toVariant(input.charAt(i)));
            }
        }

        return buffer.toString();
    }

    /**
     * Each char of 260 or above is first folded with toAsciiChar. replacementMap is then looked up
     * with the original char, and a hit overrides the fold.
     */
    public static String replaceLocalChars(String value)
    {
        StringBuffer buffer = new StringBuffer(value);
        int i = 0;

        for (; i < value.length(); ++i)
        {
            if (value.charAt(i) >= 260)
            {
                buffer.setCharAt(i, toAsciiChar(value.charAt(i)));
            }

            Character mapped = (Character) replacementMap.get(new Character(value.charAt(i)));

            if (mapped != null)
            {
                buffer.setCharAt(i, mapped.charValue());
            }
        }

        return buffer.toString();
    }

    /**
     * Drops trailing and leading spaces and replaces each inner space with the separator string;
     * input made only of spaces returns an empty string. For example, "  a b " loses its trailing
     * space, then its two leading ones, and the space in "a b" is replaced.
     */
    public static String escapeSpaces(String source)
    {
        int endIndex = -1;
        String result = source;

        while ((result.length() > 0) && (result.charAt(result.length() - 1) == 32))
        {
            if (result.length() == 1)
            {
                return "";
            }

            result = result.substring(0, result.length() - 1);
        }

        while (true)
        {
            endIndex = result.indexOf(' ', endIndex + 1);

            if (endIndex < 0)
            {
                break;
            }

            // A space at index 0 is removed rather than replaced, and the search restarts at the
            // start of the shortened string.
            if (endIndex == 0)
            {
                result = result.substring(endIndex + 1);
                endIndex = -1;
                continue;
            }

            result = new StringBuffer().append(result.substring(0, endIndex)).append(
                    decryptString("")).append(result.substring(endIndex + 1)).toString();
        }

        return result;
    }

    /*
     * Lowercases ASCII letters A-Z; other characters are first mapped
     * through the lookup table and then lowercased if they became A-Z.
     */
    public static char foldToLower(char ch)
    {
        if ((ch > 64) && (ch < 91))
        {
            return (char) (ch + 32);
        }
        else
        {
            // Needs lowerMap from the constructor. Every char outside A-Z reaches this lookup,
            // including digits and a-z, which simply find no entry.
            Character mapped = (Character) TextUtils.lowerMap.get(new Character(ch));

            if (mapped != null)
            {
                ch = mapped.charValue();
            }

            if ((ch > 64) && (ch < 91))
            {
                ch += 32;
            }

            return ch;
        }
    }

    /**
     * Doubles each code so a mapped char can sit in the odd slot just after its base. A-Z and a-z
     * both give 2 x the lowercase code ('B' and 'b' give 196), and other chars below 260 give 2 x
     * their code. A char of 260 or above with a lowerMap entry gives 2 x the mapped char + 1,
     * ordering it right after that char.
     */
    static int collationKey(int ch)
    {
        if ((ch <= 64) || (ch >= 91))
        {
            if (ch < 260)
            {
                return 2 * ch;
            }
            else
            {
                Character mapped = (Character) lowerMap.get(new Character((char) ch));
                return ((mapped != null) ? 2 * mapped.charValue() + 1 : 2 * ch);
            }
        }
        else
        {
            return 2 * (ch + 32);
        }
    }

    /**
     * Printable ASCII 32-126 prints as itself; any other char prints as its decimal code with no
     * separator, and a newline ends the output.
     */
    public static void printChars(String source)
    {
        for (int i = 0; i < source.length(); ++i)
        {
            if ((source.charAt(i) >= 32) && (source.charAt(i) <= 126))
            {
                System.out.print("" + source.charAt(i));
            }
            else
            {
                System.out.print("" + (int) source.charAt(i) + "");
            }
        }

        System.out.println("");
    }

    /**
     * XORs the two chars with 0x58 and keeps the low 8 bits as a value from 0 to 255: 'A' (0x41)
     * and 'B' (0x42) give 0x03 ^ 0x58 = 0x5B. For chars up to 255 this matches one step of
     * xorCipher with a one-char key.
     */
    public static char xorChars(char a, char b)
    {
        byte result = (byte) (a ^ b ^ 0x58);

        if (result < 0)
        {
            return (char) (256 + result);
        }
        else
        {
            return (char) result;
        }
    }

    /**
     * Needs exactly 16 chars; any other length returns eight zero bytes. Output byte i is the
     * source byte at position indices[i] XOR 68, so out[0] uses position 3 and out[1] uses
     * position 12.
     */
    public static byte[] toKeyBytes(String source)
    {
        int i = 0;
        int seed = 68;
        int[] indices = {3, 12, 6, 9, 0, 15, 5, 10};
        byte[] src = toByteArray(source);
        byte[] dest = new byte[8];

        if (src.length != 16)
        {
            return dest;
        }

        for (; i < dest.length; ++i)
        {
            dest[i] = (byte) (src[indices[i]] ^ seed);
        }

        return dest;
    }

    /**
     * Two-byte little-endian form; higher bytes of value are dropped, so 0x12345 packs as chars
     * 0x45, 0x23.
     */
    public static String packInt(int value)
    {
        return packIntBytes(value, 2);
    }

    /**
     * Emits byteCount chars, lowest byte first, so 0x1234 with 2 gives chars 0x34 then 0x12. Past
     * 4 bytes the shift count wraps modulo 32, so byte 4 repeats byte 0.
     */
    public static String packIntBytes(int value, int byteCount)
    {
        int i = 0;
        StringBuffer sb = new StringBuffer(byteCount);

        while (i < byteCount)
        {
            sb.append((char) ((value >> (8 * i)) & 0xFF));
            ++i;
        }

        return sb.toString();
    }

    /**
     * XORs every byte with the same key, so a second call with that key restores any string whose
     * chars are all below 256.
     */
    public static String xorWithByte(String source, byte key)
    {
        byte[] data = toByteArray(source);
        int i = 0;

        while (i < data.length)
        {
            data[i] = (byte) (key ^ data[i]);
            ++i;
        }

        return bytesToString(data);
    }

    /**
     * Picks keys by position modulo 3: keyA, then keyB, then both. With keyA 0x10 and keyB 0x01,
     * the third byte is XORed with 0x11. Since only XOR is used, a second call with the same keys
     * undoes the first.
     */
    public static String xorAlternating(String source, byte keyA, byte keyB)
    {
        byte[] data = toByteArray(source);
        int i = 0;
        int mod = 0;

        while (i < data.length)
        {
            mod = i % 3;

            if (mod == 0)
            {
                data[i] = (byte) (keyA ^ data[i]);
                ++i;
                continue;
            }

            if (mod == 1)
            {
                data[i] = (byte) (keyB ^ data[i]);
            }
            else
            {
                data[i] = (byte) (keyA ^ data[i]);
                data[i] = (byte) (keyB ^ data[i]);
            }

            ++i;
        }

        return bytesToString(data);
    }

    public static String bytesToString(byte[] buffer)
    {
        return decodeLatin1(buffer, 0, buffer.length);
    }

    /**
     * Reads buffer[start] through buffer[start + length - 1] and maps each byte to a char from 0
     * to 255, so byte -1 becomes char 255. This is the inverse of toByteArray for chars up to 255.
     */
    public static String decodeLatin1(byte[] buffer, int start, int length)
    {
        int i = start;
        int end = length + start;
        StringBuffer buffer2 = new StringBuffer(length);

        for (; i < end; ++i)
        {
            if (buffer[i] >= 0)
            {
                buffer2.append((char) buffer[i]);
            }
            else
            {
                buffer2.append((char) (256 + buffer[i]));
            }
        }

        return buffer2.toString();
    }

    /**
     * Returns the first index of target in [start, end), or -1 when it is absent.
     */
    public static int indexOfChar(char[] data, char target, int start, int end)
    {
        int i = start;

        while (i < end)
        {
            if (data[i] == target)
            {
                break;
            }

            ++i;
        }

        return (i < end) ? i : -1;
    }

    /**
     * Scans back from start down to index 0 inclusive. When target is absent the loop ends at -1,
     * which is returned as is; start must be below data.length.
     */
    public static int lastIndexOfChar(char[] data, char target, int start)
    {
        int i = start;

        while (i >= 0)
        {
            if (data[i] == target)
            {
                break;
            }

            --i;
        }

        return i;
    }

    /**
     * Treats each char as one byte and replaces five two-byte UTF-8 sequences with the letter they
     * encode: C5 82 to U+0142, C5 9B to U+015B, C5 84 to U+0144, C4 87 to U+0107 and C3 B3 to
     * U+00F3. All other pairs are left unchanged.
     */
    public static String decodeUtf8Letters(String input)
    {
        int index = 0;

        while (index < input.length() - 1)
        {
            // The byte cast compares only the low 8 bits, so -59 matches any char whose low byte
            // is 0xC5.
            if ((byte) input.charAt(index) == -59)
            {
                if ((byte) input.charAt(index + 1) == -126)
                {
                    input = new StringBuffer().append(input.substring(0, index)).append(
                            '\u0142').append(input.substring(index + 2)).toString();
                }
                else if ((byte) input.charAt(index + 1) == -101)
                {
                    input = new StringBuffer().append(input.substring(0, index)).append(
                            '\u015b').append(input.substring(index + 2)).toString();
                }
                else if ((byte) input.charAt(index + 1) == -124)
                {
                    input = new StringBuffer().append(input.substring(0, index)).append(
                            '\u0144').append(input.substring(index + 2)).toString();
                }
            }

            if ((byte) input.charAt(index) == -60)
            {
                if ((byte) input.charAt(index + 1) == -121)
                {
                    input = new StringBuffer().append(input.substring(0, index)).append(
                            '\u0107').append(input.substring(index + 2)).toString();
                }
            }

            if (((byte) input.charAt(index) == -61)
                    && ((byte) input.charAt(index + 1) == -77))
            {
                input = new StringBuffer().append(input.substring(0, index)).append(
                        '\u00f3').append(input.substring(index + 2)).toString();
            }

            // Each replacement shortens the string by one, and the loop bound is re-read on each
            // pass, so scanning continues with the char after the new letter.
            ++index;
        }

        return input;
    }

    public static boolean[] toBitArray(String source)
    {
        int bitCount = 8 * source.length();
        boolean[] bits = new boolean[bitCount];

        for (int i = 0; i < bits.length; ++i)
        {
            int packed = TextUtils.readInt(source, ((bits.length - 1) - i) / 8, 1);
            bits[i] = (((packed >> (((bits.length - 1) - i) % 8)) & 1) == 1);
        }

        return bits;
    }

    /**
     * Chars below 260 pass through; higher ones take their foldMap entry when there is one and
     * otherwise stay as they are.
     */
    static char toAsciiChar(char c)
    {
        if (c < 260)
        {
            return c;
        }
        else
        {
            Character mapping = (Character) foldMap.get(new Character(c));

            if (mapping != null)
            {
                return mapping.charValue();
            }
            else
            {
                return c;
            }
        }
    }

    public static String toAscii(String input)
    {
        StringBuffer sb = new StringBuffer(input);

        for (int i = 0; i < input.length(); ++i)
        {
            if (input.charAt(i) >= 260)
            {
                sb.setCharAt(i, toAsciiChar(input.charAt(i)));
            }
        }

        return sb.toString();
    }

    /**
     * Chars below 140 pass through; higher ones take their variantMap entry when there is one.
     */
    static char toVariant(char c)
    {
        if (c < 140)
        {
            return c;
        }
        else
        {
            Character variant = (Character) variantMap.get(new Character(c));

            if (variant != null)
            {
                return variant.charValue();
            }
            else
            {
                return c;
            }
        }
    }

    /**
     * Orders by collationKey, so case is ignored for A-Z, but the sign is the reverse of
     * String.compareTo: 1 when a sorts first and -1 when b does. compareKeys("ab", "ac") is 1, and
     * a proper prefix sorts first, so "ab" against "abc" gives 1. Equal keys of equal length give
     * 0.
     */
    public static int compareKeys(String a, String b)
    {
        int mIdx = 0;
        boolean aShorter = a.length() <= b.length();

        int limit = aShorter ? a.length() : b.length();

        while (true)
        {
            if (mIdx < limit)
            {
                int aChar = collationKey(a.charAt(mIdx));
                int bChar = collationKey(b.charAt(mIdx));

                if (aChar < bChar)
                {
                    return 1;
                }

                // Equal keys reach this point and move to the next position; a larger key in a
                // falls through to -1.
                if (aChar <= bChar)
                {
                    ++mIdx;
                    continue;
                }
                else
                {
                    return -1;
                }
            }
            else
            {
                if (a.length() == b.length())
                {
                    return 0;
                }
                else if (aShorter)
                {
                    return 1;
                }
                else
                {
                    return -1;
                }
            }
        }
    }

    /**
     * Returns epoch milliseconds, or -1 when the text does not parse with the shared format. -1 is
     * also the result for the instant one millisecond before the epoch.
     */
    public static long parseTimestamp(String input)
    {
        if (dateFormat == null)
        {
            dateFormat = new SimpleDateFormat(decryptString(""), Locale.US);
        }

        Date parsed;

        try
        {
            parsed = dateFormat.parse(input);
        }
        catch (ParseException pe)
        {
            return -1L;
        }

        return (parsed == null) ? -1L : parsed.getTime();
    }

    /**
     * A null or empty key returns source unchanged. Otherwise each key byte is first XORed with
     * 88, and the key then repeats over the source: with a two-char key, bytes 0, 2 and 4 use key
     * byte 0, while bytes 1, 3 and 5 use key byte 1. Applying the same key again reverses the
     * result for chars up to 255.
     */
    public static String xorCipher(String source, String keyStr)
    {
        int idx = 0;
        int keyIdx = 0;
        int xorVal = 88;

        if ((keyStr != null) ? keyStr.length() != 0 : false)
        {
            byte[] keyBytes = toByteArray(keyStr);
            byte[] srcBytes = toByteArray(source);

            for (; idx < keyBytes.length; ++idx)
            {
                keyBytes[idx] = (byte) (keyBytes[idx] ^ xorVal);
            }

            for (idx = 0; idx < srcBytes.length; ++idx)
            {
                srcBytes[idx] = (byte) (srcBytes[idx] ^ keyBytes[keyIdx++]);

                // Wraps the key index so that a key shorter than the source repeats.
                if (keyIdx == keyBytes.length)
                {
                    keyIdx = 0;
                }
            }

            return bytesToString(srcBytes);
        }
        else
        {
            return source;
        }
    }

}
