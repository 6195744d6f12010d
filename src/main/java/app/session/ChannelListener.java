/*
 * Callbacks for a channel's events: a bare code, text, or a byte buffer with its length.
 */
package app.session;

public interface ChannelListener {
    public void onCode(char type, int channelId);
    public void onText(int type, String text, ByteTextDecoder origin);
    public void onData(int type, byte[] data, int length, ByteTextDecoder origin);
}
