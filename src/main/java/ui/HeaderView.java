package ui;

/**
 * Title and subtitle are set separately, so either can change alone.
 */
public interface HeaderView {
    void setEmptyText(String text);
    void setSubtitle(String subtitle);
}
