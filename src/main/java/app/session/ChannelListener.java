package app.session;

public interface ChannelListener {
    public void onCode(char type, int channelId);
    public void onText(int channelId, String text, ByteTextDecoder origin);
    public void onData(int channelId, byte[] data, int length, ByteTextDecoder origin);
}
