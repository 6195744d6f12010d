package chat.ui;

// For the test fixture: replays initLayout's first two steps with a skin list, which the page's one value cannot carry.
public class SkinList {
    public static void replay(AppHost chat, String skins) {
        Theme.loadList(skins);
        chat.settings.reloadImages();
    }
}
