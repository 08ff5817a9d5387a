package ui;

/**
 * The file browser's empty-list text and current path are set separately, so either can change alone.
 */
public interface HeaderView {
    void setEmptyText(String text);
    void setPath(String path);
}
