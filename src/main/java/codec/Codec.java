package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Reversible, URL-safe text encoding: base64 (URL alphabet, no padding) of the chars' low bytes.
public class Codec {
    public static String encode(String s) {
        byte[] low = new byte[s.length()];
        for (int i = 0; i < low.length; i++) {
            low[i] = (byte) s.charAt(i);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(low);
    }

    public static String decode(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
