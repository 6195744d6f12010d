package codec;

import app.client.TextUtils;
import java.util.Base64;

// Reversible, URL-safe text encoding: base64 (URL alphabet, no padding) of the chars' low bytes.
public class Codec {
    public static String encode(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(TextUtils.toByteArray(s));
    }

    public static String decode(String s) {
        try {
            return TextUtils.bytesToString(Base64.getUrlDecoder().decode(s));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
