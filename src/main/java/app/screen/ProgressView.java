package app.screen;

/**
 * Scrolls the list to the item with the given id.
 */
public interface ProgressView {
    void scrollToItem(long itemId);
}
