package ui;

import app.sync.refresh.RefreshablePlugin;

public interface ExtendedActivityView extends ActivityView {
    /**
     * Redeclares getSourcePlugin with the same RefreshablePlugin type as ActivityView.
     */
    @Override
    RefreshablePlugin getSourcePlugin();
}
