/*
 * Specializes the thumbnail grid for family items: both plugin getters return the local family
 * plugin, and updateMetadata swaps metadata cursors into cursorAdapter on the UI thread. The empty
 * view shows a search-empty layout, a loading placeholder while no member is known and a refresh
 * runs, or a family placeholder message. The multiselect menu entry switches the controller into
 * multi-select, back presses are delegated to the controller, the layout menu item is hidden and
 * the section indicator is enabled.
 */
package com.gallavio.android.activities;

import com.gallavio.analytics.constants.Event;
import app.analytics.AnalyticsHolder;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.family.storage.FamilyPlugin;
import app.family.storage.FamilyRefreshListener;
import app.sync.refresh.RefreshablePlugin;

import adapter.CursorRecyclerAdapter;
import adapter.MediaMetadataAdapter;
import adapter.SectionProvider;
import adapter.TimeframeSection;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

/**
 * Full source page for family items.
 */
public abstract class FamilyFullSourceFragment extends AbstractThumbnailsGridFragment implements FamilyRefreshListener {

    /**
     * Set by subclasses; updateMetadata does nothing while it is null, and onDestroy clears it
     * after the base teardown.
     */
    protected CursorRecyclerAdapter cursorAdapter = null;

    protected abstract String getFamilyKey();

    protected MediaMetadataAdapter.SectionFactory createSectionFactory(String mediaMetadataTimestamp) {
        // Reads the timestamp from the named column of each record and wraps it in a
        // TimeframeSection, grouping items by time frame.
        return new MediaMetadataAdapter.SectionFactory() {
            @Override
            public SectionProvider.Section2 createSection(StorageRecord storageRecord) {
                Long timestamp = storageRecord.getLongValue(storageRecord.getColumnIndex(mediaMetadataTimestamp));
                return new TimeframeSection(messageLookup, timestamp);
            }
        };
    }

    @Override
    protected void fillEmptyView(ViewGroup emptyView) {
        // An active search takes precedence over the placeholders.
        if (getPresenter().hasSearchFilter()) {
            inflateEmptySearch(emptyView);
            return;
        }

        // Shows a loading state while no family member is known and a refresh
        // is running, a placeholder otherwise.
        int placeholderIcon = (Integer) customization.getActiveSourceIcon(getPlaceholderIndex()).getValue();

        // Loading is shown only when the member count is zero or less and the refresh trigger is
        // running; otherwise the title and text are looked up by the family key.
        if (FamilyHelper.getInstance().getMembersCount() <= 0 && isRefreshInProgress()) {
            showLoadingPlaceholder(messageLookup.getMessage("loading_string"), placeholderIcon, emptyView);
        } else {
            showPlaceholderWithMessage(
                    messageLookup.getPairMessage("source_placeholder_fullview_family_title", getFamilyKey()),
                    messageLookup.getPairMessage("source_placeholder_fullview_family_text", getFamilyKey()), placeholderIcon, emptyView);

        }
        // Marks the content as the display state, so updateEmptyVisibility does not rebuild it
        // until the state changes or a reload is asked for.
        emptyView.setTag(displayTarget);
    }

    private boolean isRefreshInProgress() {
        return controller.getRefreshTrigger().isRunning();
    }

    private void showPlaceholderWithMessage(String title, String message, int iconResId, ViewGroup emptyView) {
        // Both helpers inflate the same placeholder layout into emptyView, which the caller has
        // emptied; they differ in whether the message or the progress bar is visible.
        View.inflate(getHostActivity(), R.layout.vwsourceviewplaceholderbig, emptyView);
        ((TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle)).setText(title);
        ((TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder)).setVisibility(View.VISIBLE);
        ((TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder)).setText(message);
        ((ImageView) emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder)).setImageResource(iconResId);
        ((ProgressBar) emptyView.findViewById(R.id.sourceview_loading_progressbar)).setVisibility(View.GONE);
    }

    private void showLoadingPlaceholder(String title, int iconResId, ViewGroup emptyView) {
        View.inflate(getHostActivity(), R.layout.vwsourceviewplaceholderbig, emptyView);
        ((TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblTitle)).setText(title);
        ((TextView) emptyView.findViewById(R.id.sourceviewplaceholder_lblPlaceholder)).setVisibility(View.GONE);
        ((ImageView) emptyView.findViewById(R.id.sourceviewplaceholder_imgPlaceholder)).setImageResource(iconResId);
        ((ProgressBar) emptyView.findViewById(R.id.sourceview_loading_progressbar)).setVisibility(View.VISIBLE);
    }

    /*
     * Passes the media metadata over to the grid adapter
     */
    public void updateMetadata(final Cursor cursor) {
        if (Log.isLoggable(3)) {
            Log.trace("AndroidFamilyView", "updateMetadata");
        }
        // A closed cursor is rejected before posting; null passes through to the adapter.
        if (cursor != null && cursor.isClosed()) {
            Log.info("AndroidFamilyView", "Metadata cursor is closed, view will not be updated");
            return;
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                // The field is read once into a local, since onDestroy can clear it; post drops
                // the task if no activity is attached.
                CursorRecyclerAdapter adapter = cursorAdapter;
                if (adapter != null) {
                    try {
                        adapter.changeCursor(cursor);
                        cursorAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {
                        // Errors from swapping the cursor are logged, not rethrown.
                        Log.error("AndroidFamilyView", "Error while updating metadata", t);
                    }
                }
            }
        });
    }

    @Override
    public void onFamilyRefreshed() {
        //do nothing
    }

    /**
     * @return the grid controller, created on first use
     */
    @Override
    public ThumbnailsGridViewController getPresenter() {
        if (gridController == null) {
            gridController = createController();
        }
        return gridController;
    }

    @Override
    public RefreshablePlugin getRefreshPlugin() {
        return getFamilyPlugin();
    }

    @Override
    public RefreshablePlugin getSourcePlugin() {
        return getFamilyPlugin();
    }

    @Override
    public boolean onBackPressed() {
        ThumbnailsGridViewController presenter = gridController;
        // Without a controller, before creation or after destroy, the press is reported as not
        // consumed.
        if (presenter == null) {
            return false;
        }
        return presenter.handleBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cursorAdapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Log.isLoggable(2)) {
            Log.debug("AndroidFamilyView", " Selected menu item " + item.getTitle());
        }
        // Multiselect is handled here; other ids fall through to the base class, which handles
        // home.
        if (item.getItemId() == R.id.menuid_enter_multiselect) {
            gridController.setMultiSelectEnabled(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The override below hides the layout item, so it stays hidden after every preparation.
        setLayoutItemVisible();
    }

    @Override
    public boolean isSectionIndicatorEnabled() {
        return true;
    }

    @Override
    protected void setLayoutItemVisible() {
        layoutItem.setVisible(false);
    }

    public FamilyPlugin getFamilyPlugin() {
        // The local source from the plugin manager backs both getRefreshPlugin and
        // getSourcePlugin.
        return AppInitializer.getInstanceCompat(getHostActivity()).getPluginManager().getLocalSource();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frafamilyfullsource;
    }

    @Override
    public void flush() {
        // Logs the gallery-view screen event whenever the view is flushed.
        AnalyticsHolder.monitor.logEvent(Event.SCREEN_GALLERY_VIEW);
    }
}
