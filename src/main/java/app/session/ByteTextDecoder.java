/*
 * Keeps one TCP connection on a daemon thread and exchanges length-prefixed frames over it. start
 * spawns a reader thread that connects, installs its streams only if it is still the current
 * thread, then hands each frame's text and type to the host's onText. send can be called from any
 * thread and writes whole frames under the stream's lock. close clears the thread field, so an
 * older reader finishes without reporting; only the current reader reports a failed connect (' ')
 * or a lost link ('!').
 */
package app.session;

import app.client.TextUtils;

import chat.ui.AppHost;

import java.io.DataInputStream;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// One TCP connection to a room's server. Frames both ways: [len:u16 LE, counting itself and the type][type:u8][payload].
public class ByteTextDecoder implements Runnable {
    public static int flowMode = 0;
    public static String VERSION = "1.0";

    /**
     * Set after each handled frame, and only while the reader is still current.
     */
    public boolean connected;
    public boolean persistent = true;
    /**
     * Set by every send except type 'M', even when there is no stream to write to.
     */
    public boolean dirty;
    public boolean open;
    public boolean notify;
    public Socket connection;
    public int refCount;
    public int handle;
    public int port;
    public byte[] keyBytes;
    public String header;

    AppHost context;
    String serverName;
    String label;
    Thread thread;
    OutputStream out;

    public ByteTextDecoder(AppHost context, String serverName, int port, int handle) {
        this.context = context;
        this.serverName = serverName;
        this.port = port;
        this.handle = handle;
        label = String.valueOf(handle);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static String decode(byte[] buf, int len) {
        return new String(buf, 0, len, StandardCharsets.UTF_8);
    }

    /**
     * Each call makes a new thread, and the one before it becomes stale.
     */
    public synchronized void start() {
        thread = new Thread(this, label);
        thread.setDaemon(true);
        thread.start();
    }

    public int getId() {
        return handle;
    }

    public void setLabel(String label) {
        this.label = label;
        // Read once into a local because close can clear the field from another thread.
        Thread t = thread;
        if (t != null) {
            t.setName(label);
        }
    }

    public boolean isActive() {
        return connected;
    }

    /**
     * close comes first, so the old reader ends without reporting a loss.
     */
    public void refresh() {
        close();
        start();
    }

    public synchronized void close() {
        thread = null;
        connected = false;
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
        connection = null;
        out = null;
    }

    public void send(char code) {
        send(code, null);
    }

    public void send(char code, String data) {
        if (data == null) {
            data = "";
        }
        // The length counts the data's chars plus 3 for the two length bytes and the type byte, so
        // "hi" gives 5.
        byte[] frame = TextUtils.toByteArray(TextUtils.packInt(data.length() + 3) + code + data);
        if (code != 'M') {
            dirty = true;
        }
        // A local copy, so a concurrent close cannot null it mid-write. With no stream the frame
        // is dropped.
        OutputStream o = out;
        if (o == null) {
            return;
        }
        try {
            // Locking the stream keeps frames from different threads from interleaving.
            synchronized (o) {
                o.write(frame);
                o.flush();
            }
        } catch (IOException e) {
            // the reader sees the loss and reports it
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        Socket s;
        try {
            s = new Socket(serverName, port);
        } catch (Exception e) {
            if (thread == self) {
                context.onCode(' ', handle);
            }
            return;
        }
        DataInputStream in;
        synchronized (this) {
            try {
                // Checked under the lock, so a close or restart since connecting discards this
                // socket.
                if (thread != self) {
                    throw new IOException();
                }
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = s.getOutputStream();
                connection = s;
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException e2) {
                }
                return;
            }
        }
        byte[] buf = new byte[1024];
        try {
            while (true) {
                int len = in.readUnsignedByte();
                // Little-endian: the bytes 05 00 give 5.
                len |= in.readUnsignedByte() << 8;
                int type = in.readUnsignedByte();
                len -= 3;
                // The length counts the 3 header bytes, so less than 3 ends the loop, and exactly
                // 3 means an empty payload.
                if (len < 0) {
                    break;
                }
                // The buffer only grows and is reused for later frames.
                if (len > buf.length) {
                    buf = new byte[len];
                }
                in.readFully(buf, 0, len);
                context.onText(type, TextUtils.decodeLatin1(buf, 0, len), this);
                synchronized (this) {   // live once the server's first message is handled: a room switch prunes idle ones
                    connected = thread == self;
                }
            }
        } catch (IOException e) {
        }
        boolean lost;
        synchronized (this) {
            // Only the current reader resets the shared state. close is reentrant under this same
            // lock.
            lost = thread == self;
            if (lost) {
                close();
            }
        }
        try {
            // Closed here as well, because a stale reader's socket is no longer in connection.
            s.close();
        } catch (IOException e) {
        }
        if (lost) {
            context.onCode('!', handle);
        }
    }
}
