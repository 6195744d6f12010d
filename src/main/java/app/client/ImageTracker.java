package app.client;

public class ImageTracker {
    // A page download stops once this is false.
    public boolean active;
}
