package codec;

// Binds a password to a connection's 8 key bytes: each char's low byte XOR a keystream made from the key.
// The keystream does not depend on the text, so derive(key, derive(key, pw)) gives pw back.
public class Scrambler {
    public String derive(byte[] key, String password) {
        StringBuffer sb = new StringBuffer(password.length());
        int x = 0;
        for (int i = 0; i < password.length(); i++) {
            x = (x * 33 + (key[i & 7] & 0xFF) + 1) & 0xFF;
            sb.append((char) ((password.charAt(i) ^ x) & 0xFF));
        }
        return sb.toString();
    }
}
