package chat.ui;

import app.client.Entry;

// a node of the room tree: a room (id, user count, its server's port) or a group
class ListEntry extends Entry {
    int count;
    int id;
    int kind;
    int port;
    long lastValue;
    ListEntry copy; // the room's entry among the favourites

    ListEntry(String label, boolean isGroup, int kind) {
        super(label, isGroup);
        this.kind = kind;
    }

    ListEntry(String label, boolean isGroup, int kind, int id, int port) {
        this(label, isGroup, kind);
        this.id = id;
        this.port = port;
    }

    // sets the count and the time it was taken; true if the count changed
    boolean applyValue(int value, long time) {
        boolean changed = count != value;
        count = value;
        lastValue = time;
        if (copy != null)
            copy.applyValue(value, time);
        return changed;
    }
}
