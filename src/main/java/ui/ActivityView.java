package ui;

import app.screen.ScreenResult;

import app.sync.refresh.RefreshablePlugin;

/**
 * Every activity view answers back presses and exposes the source plugin it shows.
 */
public interface ActivityView extends ScreenResult, BackPressListener {
    RefreshablePlugin getSourcePlugin();
}
