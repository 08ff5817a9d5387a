package app.screen;

/**
 * Screen view with a single boolean toggle state.
 */
public interface ToggleView extends ScreenView {

    void setToggled(boolean value);
}
