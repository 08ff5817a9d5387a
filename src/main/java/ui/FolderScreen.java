package ui;

import com.gallavio.analytics.constants.ActivityName;
import com.gallavio.client.ui.ThumbnailsGridView;

import analytics.monitor.AnalyticsFlusher;

import app.screen.ErrorView;
import app.screen.ProgressView;

/**
 * Gathers folder actions, analytics flushing, error and progress views. The grid views of the first
 * page and of the current page are exposed separately.
 */
public interface FolderScreen extends ExtendedActivityView, FolderActions, AnalyticsFlusher, ErrorView, ProgressView {
    void setCurrentPage(int page);
    ThumbnailsGridView getFirstGridView();
    ThumbnailsGridView getCurrentGridView();
    ActivityName getActivityName();
}
