package app.screen;

/**
 * Single hook for showing a loading state.
 */
public interface LoadingView {
    void showLoading();
}
