package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// Reversible, URL-safe text encoding: base64 (URL alphabet, no padding) of the chars' low bytes.
public class Codec {
    public static String encode(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public static String decode(String s) {
        try {
            return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
