package app.screen;

/**
 * Progress is passed as a long value.
 */
public interface ProgressView {
    void setProgress(long status);
}
