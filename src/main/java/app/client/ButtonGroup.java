package app.client;

public class ButtonGroup {
    // The one selected OptionButton of the group.
    OptionButton selected;
}
