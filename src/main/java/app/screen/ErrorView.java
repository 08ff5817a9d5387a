package app.screen;

/**
 * Single hook for going back to the top (of a list, or to the root folder) when a tab is reselected;
 * it is not tied to ScreenView.
 */
public interface ErrorView {
    void goToTop();
}
