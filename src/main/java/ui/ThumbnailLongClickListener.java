package ui;

/**
 * Called when a thumbnail is long-pressed.
 */
public interface ThumbnailLongClickListener {
    void onLongClick();
}
