package app.screen;

/**
 * Screen view that returns, as its activity result, whether the account was disconnected.
 */
public interface ToggleView extends ScreenView {

    void setAccountDisconnectedResult(boolean disconnected);
}
