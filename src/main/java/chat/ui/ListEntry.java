package chat.ui;

import app.client.Entry;

// a node of the room tree: a room (id, user count, server number) or a group
class ListEntry extends Entry {
    int count;
    int id;
    int kind;
    int rating;
    long lastValue;
    ListEntry copy; // the room's entry among the favourites

    ListEntry(String label, boolean isGroup, int kind) {
        super(label, isGroup);
        this.kind = kind;
    }

    ListEntry(String label, boolean isGroup, int kind, int id, int rating) {
        this(label, isGroup, kind);
        this.id = id;
        this.rating = rating;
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
