package ui;

/**
 * Title and subtitle are set separately, so either can change alone.
 */
public interface HeaderView {
    void setTitle(String title);
    void setSubtitle(String subtitle);
}
