package ui;

/**
 * Called when a thumbnail is tapped.
 */
public interface ThumbnailClickListener {
    void onClick();
}
