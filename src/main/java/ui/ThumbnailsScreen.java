package ui;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.ThumbnailsGridView;

import java.util.List;

/**
 * Combines the extended activity view with the grid view. Loading and the folders header are
 * separate flags, so each can be set independently.
 */
public interface ThumbnailsScreen extends ExtendedActivityView, ThumbnailsGridView {
    void showEmptyState();
    void showFolders(Object folders);
    void pickFolderForItems(List<Long> itemIds);
    FullSourceViewController getPresenter();
    void setColumnCount(int columnCount);
    void trackEvent(Event event);
    void setLoading(boolean loading);
    void onFoldersActive(boolean isActive);
    RefreshablePlugin getRefreshPlugin();
    void onMetadataActive(boolean isActive);
    void refreshSectionFactory();
    /** The grid's own layout, until one is chosen from the menu. */
    ThumbnailsGridView.LayoutType getLayoutType();

    /** Told of every tapped action-mode item; views that react to one override this. */
    default void onMenuItemSelected(int itemId) {
    }
}
