package ui;

/**
 * Three list calls with no arguments and no results.
 */
public interface ListActions {
    void load();
    void clear();
    void reset();
}
