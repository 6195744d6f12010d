package app.client;

public class Settings {
    String title;

    // Only the title is kept; TextLine passes zeros for the rest.
    public Settings(String title, short kind, int a, int b, int c, int d) {
        this.title = title;
    }
}
