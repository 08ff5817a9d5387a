package ui;

import app.screen.ScreenResult;

/**
 * Extends ScreenResult with reloadCollection, which reloads the collection shown by the view's adapter.
 */
public interface Refreshable extends ScreenResult {
    void reloadCollection();
}
