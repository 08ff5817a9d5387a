package ui;

/**
 * Three list calls with no arguments and no results.
 */
public interface ListActions {
    void markAsPreparing();
    void markAsPlaying();
    void reset();
}
