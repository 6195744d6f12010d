/*
 * Turns a byte array into its SHA-256 digest as 64 lowercase hex characters, keeping no state
 * between calls.
 */
package codec;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

// Hex SHA-256 digest.
public class Hasher {
    public String hash(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so callers need not handle a checked
            // exception here.
            throw new IllegalStateException(e);
        }
    }
}
