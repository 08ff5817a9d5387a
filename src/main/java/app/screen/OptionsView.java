package app.screen;

/**
 * Options can be enabled or disabled; invalidateMenu is a separate call.
 */
public interface OptionsView extends ScreenView {

    void setOptionsEnabled(boolean isEnabled);

    void invalidateMenu();
}
