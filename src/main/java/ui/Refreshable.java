package ui;

import app.screen.ScreenResult;

/**
 * Extends ScreenResult with a single refresh2 call.
 */
public interface Refreshable extends ScreenResult {
    void refresh2();
}
