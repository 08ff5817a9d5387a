package app.screen;

/**
 * Single hook for loading the label in the background, then refreshing the screen.
 */
public interface LoadingView {
    void loadLabelAndRefresh();
}
