package app.screen;

/**
 * Screen view that accepts the terms, opens the next screen of the startup flow, or finishes.
 */
public interface ScreenClosable extends ScreenView {

    void acceptTerms();

    void openNextScreen();

    void finish();
}
