package app.screen;

/**
 * Screen view with hooks for showing, preparing and finishing a close.
 */
public interface ScreenClosable extends ScreenView {

    void acceptTerms();

    void prepareClose();

    void finish();
}
