package ui;

import app.screen.ScreenResult;

import app.sync.refresh.RefreshablePlugin;

/**
 * Every activity view answers back presses and exposes a refreshable toolbar.
 */
public interface ActivityView extends ScreenResult, BackPressListener {
    RefreshablePlugin getToolbar();
}
