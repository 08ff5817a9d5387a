package app.screen;

/**
 * Single hook for showing an error; it is not tied to ScreenView.
 */
public interface ErrorView {
    void showError();
}
