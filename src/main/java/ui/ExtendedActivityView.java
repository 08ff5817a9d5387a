package ui;

import app.sync.refresh.RefreshablePlugin;

public interface ExtendedActivityView extends ActivityView {
    /**
     * Redeclares getToolbar with the same RefreshablePlugin type as ActivityView.
     */
    @Override
    RefreshablePlugin getToolbar();
}
