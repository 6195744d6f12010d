package chat.ui;

// a short message of the composer's history
class Message {
    String sender;
    String stamp;
    String text;
    char flag = 'N';
    int id;

    Message(String sender, String stamp, String text) {
        this.sender = sender;
        this.stamp = stamp;
        this.text = text;
    }

    // 'S' messages are shown with their marker icon
    boolean hasAttachment() {
        return flag == 'S';
    }
}
