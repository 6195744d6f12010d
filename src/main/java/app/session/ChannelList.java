package app.session;

import app.client.BasePanel;

import chat.ui.AppHost;

import java.util.Vector;

public class ChannelList {
    AppHost context;
    static String serverName;
    Vector channels;
        public static final char PROTO_NUL         = '\u0000';
        public static final char PROTO_SOH         = '\u0001';
        public static final char PROTO_ETX         = '\u0003';
        public static final char PROTO_STX         = '\u0002';
        public static final char PROTO_ENQ         = '\u0005';
        public static final char PROTO_EOT         = '\u0004';
        public static final char PROTO_ACK_CODE    = '\u0006';
        public static final char PROTO_BEL         = '\u0007';
        public static final char PROTO_BS          = '\u0008';
        public static final char PROTO_ZERO_A      = '\u0000';
        public static final char PROTO_ONE_A       = '\u0001';
        public static final char PROTO_TWO_A       = '\u0002';
        public static final char PROTO_THREE_A     = '\u0003';
        public static final char PROTO_FOUR_A      = '\u0004';
        public static final char PROTO_FIVE_A      = '\u0005';
        public static final char PROTO_SIX_A       = '\u0006';
        public static final char PROTO_SEVEN_A     = '\u0007';
        public static final char PROTO_EIGHT_A     = '\u0008';
        public static final char PROTO_NINE_A      = '\u0009';
        public static final char PROTO_AT          = '@';        // 0x40
        public static final char PROTO_UPPER_B     = 'B';        // 0x42
        public static final char PROTO_UPPER_C     = 'C';        // 0x43
        public static final char PROTO_UPPER_A     = 'A';        // 0x41
        public static final char PROTO_UPPER_D     = 'D';        // 0x44
        public static final char PROTO_UPPER_L     = 'L';        // 0x4C
        public static final char PROTO_UPPER_E     = 'E';        // 0x45
        public static final char PROTO_ONE_B       = '\u0001';
        public static final char PROTO_ZERO_B      = '\u0000';
        public static final char PROTO_UPPER_F     = 'F';        // 0x46
        public static final char PROTO_UPPER_G     = 'G';        // 0x47
        public static final char PROTO_UPPER_H     = 'H';        // 0x48
        public static final char PROTO_UPPER_J     = 'J';        // 0x4A
        public static final char PROTO_UPPER_K     = 'K';        // 0x4B
        public static final char PROTO_UPPER_W     = 'W';        // 0x57
        public static final char PROTO_UPPER_I     = 'I';        // 0x49
        public static final char PROTO_UPPER_Q     = 'Q';        // 0x51
        public static final char PROTO_UPPER_M     = 'M';        // 0x4D
        public static final char PROTO_UPPER_P     = 'P';        // 0x50
        public static final char PROTO_UPPER_O     = 'O';        // 0x4F
        public static final char PROTO_UPPER_N     = 'N';        // 0x4E
        public static final char PROTO_UPPER_U     = 'U';        // 0x55
        public static final char PROTO_UPPER_V     = 'V';        // 0x56
        public static final char PROTO_HIGH_9A     = '\u009A';
        public static final char PROTO_UPPER_S     = 'S';        // 0x53
        public static final char PROTO_UPPER_T     = 'T';        // 0x54
        public static final char PROTO_HIGH_9B     = '\u009B';
        public static final char PROTO_SPACE       = ' ';
        public static final char PROTO_BANG        = '!';
        public static final char PROTO_HASH        = '#';
        public static final char PROTO_DOLLAR      = '$';
        public static final char PROTO_HIGH_80     = '\u0080';
        public static final char PROTO_HIGH_81     = '\u0081';
        public static final char PROTO_HIGH_82     = '\u0082';
        public static final char PROTO_HIGH_83     = '\u0083';
        public static final char PROTO_HIGH_84     = '\u0084';
        public static final char PROTO_HIGH_B1     = '\u00B1';
        public static final char PROTO_HIGH_B2     = '\u00B2';
        public static final char PROTO_HIGH_94     = '\u0094';
        public static final char PROTO_HIGH_95     = '\u0095';
        public static final char PROTO_HIGH_85     = '\u0085';
        public static final char PROTO_HIGH_86     = '\u0086';
        public static final char PROTO_HIGH_87     = '\u0087';
        public static final char PROTO_HIGH_88     = '\u0088';
        public static final char PROTO_HIGH_89     = '\u0089';
        public static final char PROTO_HIGH_8A     = '\u008A';
        public static final char PROTO_HIGH_B3     = '\u00B3';
        public static final char PROTO_HIGH_8B     = '\u008B';
        public static final char PROTO_HIGH_8C     = '\u008C';
        public static final char PROTO_HIGH_97     = '\u0097';
        public static final char PROTO_HIGH_9C     = '\u009C';
        public static final char PROTO_HIGH_9D     = '\u009D';
        public static final char PROTO_HIGH_9E     = '\u009E';
        public static final char PROTO_HIGH_9F     = '\u009F';
        public static final char PROTO_HIGH_A3     = '\u00A3';
        public static final char PROTO_HIGH_A0     = '\u00A0';
        public static final char PROTO_HIGH_A1     = '\u00A1';
        public static final char PROTO_CARET       = '^';
        public static final char PROTO_HIGH_A2     = '\u00A2';
        public static final char PROTO_ONE_C       = '\u0001';
        public static final char PROTO_TWO_B       = '\u0002';
        public static final char PROTO_THREE_B     = '\u0003';
        public static final char PROTO_HIGH_8D     = '\u008D';
        public static final char PROTO_HIGH_8E     = '\u008E';
        public static final char PROTO_HIGH_8F     = '\u008F';
        public static final char PROTO_HIGH_90     = '\u0090';
        public static final char PROTO_HIGH_91     = '\u0091';
        public static final char PROTO_HIGH_98     = '\u0098';
        public static final char PROTO_HIGH_92     = '\u0092';
        public static final char PROTO_HIGH_93     = '\u0093';
        public static final char PROTO_HIGH_A4     = '\u00A4';
        public static final char PROTO_TWO_C       = '\u0002';
        public static final char PROTO_THREE_C     = '\u0003';
        public static final char PROTO_FIVE_B      = '\u0005';
        public static final char PROTO_FOUR_B      = '\u0004';
        public static final char PROTO_HIGH_96     = '\u0096';
        public static final char PROTO_ZERO_C      = '\u0000';
        public static final char PROTO_ONE_D       = '\u0001';
        public static final char PROTO_TWO_D       = '\u0002';
        public static final char PROTO_THREE_D     = '\u0003';
        public static final char PROTO_FOUR_C      = '\u0004';
        public static final char PROTO_FIVE_C      = '\u0005';
        public static final char PROTO_SIX_B       = '\u0006';
        public static final char PROTO_SEVEN_B     = '\u0007';
        public static final char PROTO_EIGHT_B     = '\b';
        public static final char PROTO_NINE_B      = '\t';
        public static final char PROTO_TEN         = '\n';
        public static final char PROTO_ELEVEN      = '\u000B';
        public static final char PROTO_TWELVE      = '\f';
        public static final char PROTO_THIRTEEN    = '\r';
        public static final char PROTO_FOURTEEN    = '\u000E';
        public static final char PROTO_FIFTEEN     = '\u000F';
        public static final char PROTO_SIXTEEN     = '\u0010';
        public static final char PROTO_SEVENTEEN   = '\u0011';
        public static final char PROTO_HIGH_B5     = '\u00B5';
        public static final char PROTO_FOUR_D      = '\u0004';
        public static final char PROTO_THREE_E     = '\u0003';
        public static final char PROTO_FIVE_D      = '\u0005';
        public static final char PROTO_SIX_C       = '\u0006';
        public static final char PROTO_ZERO_D      = '\u0000';
        public static final char PROTO_ZERO_E      = '\u0000';
        public static final char PROTO_ONE_E       = '\u0001';
        public static final char PROTO_TWO_E       = '\u0002';
        public static final char PROTO_THREE_F     = '\u0003';
        public static final char PROTO_SEVEN_C     = '\u0007';
        public static final char PROTO_TWO_F       = '\u0002';
        public static final char PROTO_ONE_F       = '\u0001';
        public static final char PROTO_HIGH_AC     = '\u00AC';
        public static final char PROTO_HIGH_AD     = '\u00AD';
        public static final char PROTO_HIGH_AF     = '\u00AF';
        public static final char PROTO_HIGH_B0     = '\u00B0';
        public static final int ANY_CHANNEL    = -2;
        public static final int ALL_CHANNELS    = -1;
    boolean refreshPending = false;
    long lastRefreshTime = 0L;

    public void removeClosed() {
        // In flow mode the first element is visited before the bound is checked.
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        for (int idx = 0; skipCheck || idx < channels.size(); idx++) {
            skipCheck = false;
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(idx);
            if (decoder.connected) {
                if (decoder.refCount <= 0 || !decoder.persistent) {
                    decoder.close();
                    channels.removeElement(decoder);
                    decoder = null;
                    idx--;
                }
            }
        }
    }

    public void clearFlags() {
        int idx = 0;
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        while ((skipCheck || idx < channels.size())
                && !((ByteTextDecoder) channels.elementAt(idx)).dirty) {
            skipCheck = false;
            idx++;
        }
        // Only notify when at least one channel is dirty.
        if (idx >= channels.size()) {
            return;
        }

        for (int order = 0; order < channels.size(); order++) {
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(order);
            if (decoder.connected) {
                decoder.send(PROTO_UPPER_M);
            }
            decoder.dirty = false;
        }
    }

    public void onTimer(long now) {
        if (now - lastRefreshTime > 300000L) {
            lastRefreshTime = now;
            if (refreshPending) {
                broadcastText(PROTO_UPPER_M, null, ALL_CHANNELS);
                if (ByteTextDecoder.flowMode == 0) {
                    return;
                }
            }
            clearFlags();
        }
    }

    public ChannelList(AppHost context, String serverName) {
        this.context = context;
        ChannelList.serverName = serverName;
        channels = new Vector();
    }

    public boolean hasActive() {
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        for (int idx = 0; skipCheck || idx < channels.size(); idx++) {
            skipCheck = false;
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(idx);
            if (decoder.isActive()) {
                return true;
            }
        }

        return false;
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public void closeAll() {
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        for (int idx = 0; skipCheck || idx < channels.size(); idx++) {
            skipCheck = false;
            ((ByteTextDecoder) channels.elementAt(idx)).close();
        }
        channels.removeAllElements();
    }

    public ByteTextDecoder acquire(int channel) {
        ByteTextDecoder decoder = findChannel(channel);
        if (decoder != null) {
            decoder.refCount++;
        }

        return decoder;
    }

    public void broadcastCode(char marker, int channel) {
        broadcastText(marker, null, channel);
    }

    public void broadcastText(char marker, String data, int channel) {
        int idx = 0;
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        while (skipCheck || idx < channels.size()) {
            skipCheck = false;
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(idx++);
            if (decoder.connection == null)
                continue;
            if (channel == ALL_CHANNELS) {
                decoder.send(marker, data);
                continue;
            }
            if (channel != ANY_CHANNEL && decoder.handle != channel)
                continue;
            decoder.send(marker, data);
        }
    }

    public ByteTextDecoder openChannel(int port, int handle) {
        if (ByteTextDecoder.flowMode != 0) {
            BasePanel.flag = !BasePanel.flag;
        }
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        for (int idx = 0; skipCheck || idx < channels.size(); idx++) {
            skipCheck = false;
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(idx);
            if (!decoder.persistent || !decoder.connected)
                continue;

            if (decoder.port == port && (decoder.refCount <= 0 || decoder.handle == handle)) {
                decoder.handle = handle;
                decoder.setLabel(new StringBuffer().append(xorDecode("")).append(handle).toString());

                return decoder;
            }
        }

        ByteTextDecoder decoder = new ByteTextDecoder(context, serverName, port, handle);
        channels.addElement(decoder);
        decoder.start();

        return null;
    }

    public ByteTextDecoder findChannel(int handle) {
        if (handle == ANY_CHANNEL && hasActive()) {
            return (ByteTextDecoder) channels.elementAt(0);
        }
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        for (int idx = 0; skipCheck || idx < channels.size(); idx++) {
            skipCheck = false;
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(idx);
            if (decoder.getId() == handle) {
                return decoder;
            }
        }

        return null;
    }

    public void refreshAll() {
        boolean skipCheck = ByteTextDecoder.flowMode != 0;
        for (int idx = 0; skipCheck || idx < channels.size(); idx++) {
            skipCheck = false;
            ByteTextDecoder decoder = (ByteTextDecoder) channels.elementAt(idx);
            if (!decoder.isActive()) {
                decoder.refresh();
            }
        }
    }

    private static String xorDecode(String text) {
        char[] data = text.toCharArray();
        int idx = 0, len = data.length;
        while (idx < len) {
            data[idx] = (char) (data[idx] ^ (char) (idx % 5 == 0 ? 33 : idx % 5 == 1 ? 127 : idx % 5 == 2 ? 10 : idx % 5 == 3 ? 118 : 117));
            idx++;
        }
        return new String(data);
    }
}
