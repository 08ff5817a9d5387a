/*
 * Shows the contents of a media source as a thumbnail grid that is driven by a
 * FullSourceViewController presenter. onCreate fetches the shared controller before the parent
 * builds the presenter. onCreateView sets up the searching indicator and pushes filters from the
 * fragment arguments into the presenter, and onResume subscribes to the presenter's results
 * stream. createAdapter puts a folders adapter and a layout-specific items adapter into one
 * CompositeAdapter, and both start disabled until onFoldersActive and onMetadataActive switch them
 * on. New cursors arrive through showFolders and the results stream, are dropped if already
 * closed, and are applied on the UI thread through post. Item ids picked for a move survive
 * recreation in selectedIds and are submitted when the folder picker returns.
 */
package com.gallavio.android.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.analytics.constants.Event;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.engine.DateRange;
import com.gallavio.client.source.filters.ViewFilter;
import com.gallavio.client.source.FoldersPlugin;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.folders.ui.model.FolderPickerContract;
import com.gallavio.util.Log;
import com.gallavio.util.RxLogUtils;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;

import app.mediasource.MediaSourceQuery;

import app.media.plugin.MediaTypePluginRegistry;

import app.screen.MainView;
import app.screen.ScreenView;

import app.sync.refresh.SyncStateKt;
import app.sync.refresh.RefreshablePlugin;

import ui.ThumbnailsScreen;

import viewstate.FullSourceViewState;

import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import adapter.AlbumThumbnailAdapter;
import adapter.CompositeAdapter;
import adapter.CursorRecyclerAdapter;
import adapter.DefaultMediaAdapter;
import adapter.FolderAdapter;
import adapter.MediaMetadataAdapter;
import adapter.MosaicMetadataAdapter;
import adapter.SectionProvider;
import adapter.TimeframeSection;

/**
 * Abstract source view to display the source contents.
 */
public abstract class AbstractFullSourceView extends AbstractThumbnailsGridFragment implements ThumbnailsScreen {

    /**
     * Log tag used by every log call here and by the results stream logging set up in onResume.
     */
    private static final String TAG = "AndroidFullSourceView";

    /**
     * Assigned in onCreate before super.onCreate, so it is set by the time the presenter exists;
     * labels, services, the refresh trigger and the sync manager are all reached through it.
     */
    protected Controller controller;

    /**
     * Created in onCreateView together with searchingView, so onSearchStateChanged relies on the
     * view having been created first.
     */
    private ObjectAnimator searchingAnimator;
    private View searchingView;

    /**
     * Ids waiting for a destination folder: replaced by pickFolderForItems, saved under
     * "selectedId", restored in onCreateView and handed to the presenter by onFolderPicked.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();

    /**
     * Cached in onCreate; the null checks in updateMetadata and setActionBarEnabled cover calls
     * made before that.
     */
    private AppCompatActivity hostActivity;

    // This marker is used to identify a placeholder that is generated
    // to show that the filter include a device
    private final Object deviceFilterMarker = new Object();

    /**
     * Registered as a field initializer, so registration happens at construction, before the
     * fragment is created; the picked folder id arrives in onFolderPicked.
     */
    protected final ActivityResultLauncher<FoldersPickerScreen.FolderPickerConfiguration> folderPickerLauncher = registerForActivityResult(new FolderPickerContract(), this::onFolderPicked);

    /**
     * Binds the ordering column once, so every record later gets its section from that same column
     * through resolveFilterRequest.
     */
    private MediaMetadataAdapter.SectionFactory createSourceCallback(final String ordering) {
        return record -> resolveFilterRequest(ordering, record);
    }

    /**
     * The presenter's plugin supplies the source name, id, thumbnail support, remote play support
     * and sync state used throughout this view.
     */
    protected RefreshablePlugin getSource() {
        return getPresenter().getPlugin();
    }

    /**
     * Default tag for the source placeholder; fillEmptyView swaps it for deviceFilterMarker or a
     * filter's lock.
     */
    private Object placeholderTag() {
        return displayTarget;
    }

    /**
     * Each key is checked on its own, so several filters can be applied in this fixed order.
     * Favorite, shared and local-only need their boolean set to true, while the uploaded filter
     * applies whenever its key exists, whatever the value. With no arguments, nothing is filtered.
     */
    private void applyArgumentFilters() {
        Bundle args = getArguments();
        if(args != null) {
            if(args.containsKey("EXTRA_FILTER_BY_LABEL")) {
                // The id is resolved to a label through the controller before filtering.
                long labelId = args.getLong("EXTRA_FILTER_BY_LABEL");
                getPresenter().filterByLabel(controller.getLabels().getLabel(labelId));
            }
            if(args.getBoolean("EXTRA_FILTER_BY_MAGIC_FOLDER", false)) {
                getPresenter().filterByCurrentFolder();
            }
            if(args.containsKey("EXTRA_FILTER_BY_SERVICE")) {
                String itemUrl = args.getString("EXTRA_FILTER_BY_SERVICE");
                // The service is looked up by this string in the controller's services.
                getPresenter().filterByService(controller.getServices().getService(itemUrl));
            }
            if(args.containsKey("EXTRA_FILTER_BY_MEDIA_TYPE")) {
                String mediaType = args.getString("EXTRA_FILTER_BY_MEDIA_TYPE");
                getPresenter().filterByMediaType(mediaType);
            }
            if(args.containsKey("FILTER_BY_EXTENSION")) {
                // The stored value must be an ExtensionsFilter, or the cast throws.
                ExtensionsFilter filter = (ExtensionsFilter) args.getSerializable("FILTER_BY_EXTENSION");
                getPresenter().filterByExtension(filter);
            }
            if(args.containsKey("EXTRA_FILTER_BY_FAVORITE") && args.getBoolean("EXTRA_FILTER_BY_FAVORITE")) {
                getPresenter().filterByFavorite(true);
            }
            if(args.containsKey("EXTRA_FILTER_BY_SHARED") && args.getBoolean("EXTRA_FILTER_BY_SHARED")) {
                getPresenter().filterByShared(true);
            }
            if(args.containsKey("EXTRA_FILTER_BY_ARTIST")) {
                String artistId = args.getString("EXTRA_FILTER_BY_ARTIST");
                getPresenter().filterByArtist(artistId);
            }
            if(args.containsKey("EXTRA_FILTER_BY_LOCAL_ONLY") && args.getBoolean("EXTRA_FILTER_BY_LOCAL_ONLY")) {
                getPresenter().filterByLocalOnly(true);
            }
            if(args.containsKey("EXTRA_FILTER_BY_SEARCH")) {
                String itemUrl = args.getString("EXTRA_FILTER_BY_SEARCH");
                // This value goes to the presenter as a search query, not as a filter.
                getPresenter().onSearchQuery(itemUrl);
            }
            if(args.containsKey("EXTRA_FILTER_BY_DATERANGE")) {
                // The stored value must be a DateRange, or the cast throws.
                DateRange dateRange = (DateRange) args.getSerializable("EXTRA_FILTER_BY_DATERANGE");
                getPresenter().filterByDateRange(dateRange);
            }
            if (args.containsKey("EXTRA_FILTER_BY_UPLOADED")) {
                getPresenter().filterAlreadyUploaded();
            }
        }
    }

    /**
     * A null column value gives no section, except under "uploaded" ordering, where it becomes 0;
     * for example, a record whose "uploaded" field is null still gets a TimeframeSection built for
     * 0.
     */
    private SectionProvider.Section2 resolveFilterRequest(String ordering, StorageRecord record) {
        Long timeframe = record.getLong(record.getFieldIndex(ordering));
        if (timeframe == null && "uploaded".equals(ordering)) {
            timeframe = 0L;
        }
        SectionProvider.Section2 section = timeframe != null
                ? new TimeframeSection(messageLookup, timeframe)
                : null;
        return section;
    }

    /**
     * A null id adds nothing. The ids come from pickFolderForItems, or from the saved state if the
     * fragment was recreated while the picker was open.
     */
    private void onFolderPicked(Long folderId) {
        if(folderId != null) {
            // The presenter gets the whole id list and the chosen folder in a single call.
            getPresenter().submitOperation(selectedIds, folderId);
        }
    }

    /**
     * Holds the folders adapter and the items adapter, registered in that order. It is built in
     * createAdapter and cleared in onDestroy, so callers guard against null, either on it or on
     * the adapters.
     */
    protected CompositeAdapter adapterGroup;

    /**
     * Its concrete type follows the layout type at creation. The casts to MediaMetadataAdapter in
     * createAdapter and refreshSectionFactory expect each of the three adapters built there to be
     * one.
     */
    protected CursorRecyclerAdapter itemsAdapter;
    protected CursorRecyclerAdapter foldersAdapter;

    private static String describeMenuItem(final MenuItem item) {
        return " Selected menu item " + item.getTitle();
    }

    private static String describeFoldersActive(boolean active) {
        return "setFoldersActive: " + active;
    }

    /*
     ***************************************************************************
     * !!! DO NOT CALL DIRECTLY THIS METHOD !!!
     * ui elements must be managed only from ui thread
     * if you need to activate/deactivate feature in this fragment, you have to
     * do it from ui thread.
     **************************************************************************
     */
    private void setFoldersActive(boolean active) {
        // Posted calls can run after onDestroy has cleared the group; this check makes them do
        // nothing.
        if (adapterGroup != null) {
            adapterGroup.setAdapterEnabled(foldersAdapter, active);
        }
    }

    private static String describeMetadataActive(boolean active) {
        return "setMetadataActive: " + active;
    }

    /*
     ***************************************************************************
     * !!! DO NOT CALL DIRECTLY THIS METHOD !!!
     * ui elements must be managed only from ui thread
     * if you need to activate/deactivate feature in this fragment, you have to
     * do it from ui thread.
     **************************************************************************
     */
    private void setMetadataActive(boolean active) {
        // Same guard as setFoldersActive, because the posted action can arrive after onDestroy.
        if (adapterGroup != null) {
            adapterGroup.setAdapterEnabled(itemsAdapter, active);
        }
    }

    private void updateFolders(final Cursor c) {
        // Check if we have already been destroyed
        if (foldersAdapter == null) {
            return;
        }

        // Any failure in the cursor swap is logged instead of escaping the posted action.
        try {
            foldersAdapter.changeCursor(c);
            // containsAdapter is also the state that onFoldersActive compares against, so the
            // notify happens only while folders count as active.
            if (adapterGroup.containsAdapter(foldersAdapter)) {
                // Let the adapter notify any change that could have happened
                // while the contents were updating.
                foldersAdapter.notifyDataSetChanged();
            }
        } catch (Throwable t) {
            Log.errorWithCause(TAG, AbstractFullSourceView::describeFolderUpdateError, t);
        }
    }

    private static String describeFolderUpdateError() {
        return "Error while updating folders";
    }

    /**
     * Runs on the UI thread through handleMetadataCursor and swaps the cursor only when it differs
     * from the one already held.
     */
    private void updateMetadata(final Cursor c) {
        // Check if we have already been destroyed
        if (itemsAdapter == null) {
            return;
        }

        try {
            // In the case of open items, we need to detect if the underlying cursor
            // has been changed.
            boolean isNewCursor = itemsAdapter.getCursor() != c;

            // Update the cursor.
            if (isNewCursor) {
                // The count is taken before the swap, so the menu is invalidated only when the
                // grid turns from empty to filled or back: 0 items before and 12 after
                // invalidates, while 5 before and 12 after does not.
                boolean wasEmpty = itemsAdapter.getItemCount() == 0;
                itemsAdapter.changeCursor(c);
                // The menu hides Select for an empty grid (onPrepareOptionsMenu): prepared again once the grid fills or empties.
                if (hostActivity != null && wasEmpty != (itemsAdapter.getItemCount() == 0)) {
                    hostActivity.supportInvalidateOptionsMenu();
                }
            } else {
                // Let the adapter notify any change that could have happened
                // while the contents were updating.
                itemsAdapter.notifyDataSetChanged();
            }
        } catch (Throwable t) {
            Log.errorWithCause(TAG, AbstractFullSourceView::describeMetadataUpdateError, t);
        }
    }

    /**
     * A cursor that is already closed is rejected here, before posting; a null cursor passes
     * through to changeCursor.
     */
    private void handleFoldersCursor(final Cursor data) {
        Log.debug(TAG, AbstractFullSourceView::describeUpdateFolders);
        if (data != null && data.isClosed()) {
            Log.error(TAG, AbstractFullSourceView::describeFoldersCursorClosed);
            return;
        }

        // The adapter work touches views, so it is posted to the UI thread.
        post(() -> updateFolders(data));
    }

    private static String describeUpdateFolders() {
        return "updateFolders";
    }

    private static String describeFoldersCursorClosed() {
        return "Folders data cursor is closed, view will not be updated";
    }

    /**
     * Entry point for item cursors from the results stream, with the same closed check and posting
     * as handleFoldersCursor.
     */
    private void handleMetadataCursor(final Cursor data) {
        Log.debug(TAG, AbstractFullSourceView::describeUpdateMetadata);
        if (data != null && data.isClosed()) {
            Log.error(TAG, AbstractFullSourceView::describeMetadataCursorClosed);
            return;
        }

        post(() -> updateMetadata(data));
    }

    private static String describeUpdateMetadata() {
        return "updateMetadata";
    }

    private static String describeMetadataCursorClosed() {
        return "Metadata cursor is closed, view will not be updated";
    }

    /**
     * runOnUiThread runs the action at once when already on the UI thread and queues it otherwise;
     * without a host activity the action is dropped.
     */
    @Override
    public void post(Runnable action) {
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(action);
        }
    }

    private static String describeMetadataUpdateError() {
        return "Error while updating metadata";
    }

    /**
     * Create the folder related callback.  The default implementation will call the controller createAdapter API.
     *
     * @return the folder callback, or null if the query has no ordering
     */
    protected MediaMetadataAdapter.SectionFactory createFolderCallback() {
        // Each call asks the presenter for a fresh query, so the factory follows the current
        // ordering column.
        MediaSourceQuery query = getPresenter().createAdapter();
        if (query.getOrdering() != null) {
            return createSourceCallback(query.getOrdering().getColumn());
        }
        return null;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {

        // Mosaic layout gets the mosaic adapter with an extra argument of 2, Grid gets the album
        // adapter, and any other layout type gets the default adapter. Each adapter gets its own
        // section factory.
        if(ThumbnailsGridView.LayoutType.Mosaic.equals(getShownLayoutType())) {
            itemsAdapter = new MosaicMetadataAdapter(
                    MediaTypePluginRegistry.createResolver((ScreenView) getHostActivity()),
                    getPresenter(),
                    createFolderCallback(),
                    getSource().supportsThumbnails(),
                    2 );
        } else if(ThumbnailsGridView.LayoutType.Grid.equals(getShownLayoutType())) {
            itemsAdapter = new AlbumThumbnailAdapter(
                    MediaTypePluginRegistry.createResolver((ScreenView) getHostActivity()),
                    getPresenter(),
                    createFolderCallback(),
                    getSource().supportsThumbnails());
        } else {
            itemsAdapter = new DefaultMediaAdapter(
                    MediaTypePluginRegistry.createResolver((ScreenView) getHostActivity()),
                    getPresenter(),
                    createFolderCallback(),
                    getSource().supportsThumbnails());
        }

        // Set the search table, needed for searches
        ((MediaMetadataAdapter) itemsAdapter).setTable(getPresenter().getActiveTable());
        // Folder adapter
        foldersAdapter = new FolderAdapter(
                getPresenter(),
                getPresenter(),
                getSourceFactory().getTable());

        // Registration order is folders, then items.
        adapterGroup = new CompositeAdapter();
        adapterGroup.registerAdapter(foldersAdapter);
        adapterGroup.registerAdapter(itemsAdapter);
        // Deactivated until they are explicitly enabled
        adapterGroup.setAdapterEnabled(foldersAdapter, false);
        adapterGroup.setAdapterEnabled(itemsAdapter, false);

        // The grid shows the group; the two adapters only become visible once the presenter
        // enables them.
        return adapterGroup;
    }

    /**
     * Returns the refresh placeholder text (override if needed).
     * @return the placeholder text
     */
    protected String placeholderText() { return messageLookup.getPairMessage("source_placeholder_fullview_text", getSource().getName()); }

    /**
     * Returns the refresh placeholder title (override if needed).
     * @return the placeholder title
     */
    protected String placeholderTitle() { return messageLookup.getPairMessage("source_placeholder_fullview_title", getSource().getName()); }

    /**
     * Unlike onFoldersActive, this posts on every call, even when the state would not change.
     */
    @Override
    public void onMetadataActive(boolean isActive) {
        Log.debug(TAG, () -> describeMetadataActive(isActive));
        // Enable or disable the metadata on the UI thread
        post(() -> setMetadataActive(isActive));
    }

    /**
     * Gets the resource id for the source icon
     *
     * @return the source icon resource id
     */
    protected int getSourceResId() {
        // The customization value for the source id is unboxed as an Integer, so it must hold one.
        return (Integer) customization.getActiveSourceIcon(getSource().getId()).getValue();
    }

    protected FoldersPlugin getSourceFactory() {
        // This file source's table backs the folders adapter built in createAdapter.
        return AppInitializer.getInstance().getController().getConnector().getFileSource();
    }

    /**
     * Headers then follow whatever ordering the presenter's query has now, and there are none when
     * it has no ordering.
     */
    @Override
    public void refreshSectionFactory() {
        // Give the items adapter a fresh section factory
        if (itemsAdapter != null) {
            ((MediaMetadataAdapter) itemsAdapter).setSectionFactory(createFolderCallback());
        }
    }

    @Override
    protected Object getEmptyStateTag() {
        // Priority order is loading, then a search, then device source, then the filter's lock,
        // then the empty tag. A filter flag with a null filter falls back to the empty tag.
        Object status = this.displayTarget;

        // fillEmptyView tags its views with the same values: helper while waiting,
        // deviceFilterMarker for a device, and the filter's lock for a filter. This keeps the two
        // methods in step.
        FullSourceViewController control = getPresenter();
        if (control.isLoading()) {
            status = helper;
        } else if (control.hasSearchFilter()) {
            status = searchEmptyTarget;
        } else if (control.isDeviceSource()) {
            status = deviceFilterMarker;
        } else if (control.isFilterActive()) {
            ViewFilter filter = control.getCurrentFilter();
            if (filter != null) {
                status = filter.getLock();
            }
        }
        return status;
    }

    /**
     * Null before createAdapter runs and after onDestroy.
     */
    public RecyclerView.Adapter getItemsAdapter() {
        return itemsAdapter;
    }

    @Override
    public void setColumnCount(int span) {
        // Layout manager not support by FullSourceView yet
    }

    /**
     * Called when we are refreshing and there are no items in the source
     * to display to the user.
     */
    protected void showLoadingPlaceholder(String title, int resId, ViewGroup root) {
        // Inflates into root and then looks the views up in root; the null checks let a layout
        // without a title or image still work.
        View.inflate(getHostActivity(), R.layout.vwsourceviewloadingplaceholder, root);

        TextView lblTitle = (TextView)root.findViewById(R.id.sourceviewloadingplaceholder_lblTitle);
        if (lblTitle != null) {
            lblTitle.setText(title);
        }

        ImageView imgPlaceholder = (ImageView)root.findViewById(R.id.sourceviewloadingplaceholder_imgPlaceholder);
        if (imgPlaceholder != null) {
            imgPlaceholder.setImageResource(resId);
        }
    }

    /**
     * Called when we have nothing to show on this source view and want to place a big
     * placeholder in the center of the view.
     */
    protected void showPlaceholder(String title, String text, int resId, ViewGroup root) {
        // Unlike the loading placeholder, these lookups are not checked, so the big layout must
        // contain all three views.
        View.inflate(getHostActivity(), R.layout.vwsourceviewplaceholderbig, root);
        TextView lblTitle = (TextView) root.findViewById(R.id.sourceviewplaceholder_lblTitle);
        lblTitle.setText(title);
        TextView lblPlaceholder = (TextView) root.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        lblPlaceholder.setText(text);
        ImageView imgPlaceholder = (ImageView) root.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);
        imgPlaceholder.setImageResource(resId);
    }

    /**
     * A null item or anything other than a Cursor is logged and ignored; a Cursor goes on to the
     * closed check.
     */
    @Override
    public void showFolders(final Object item) {

        // Init the folders header
        if (!(item instanceof Cursor)) {
            Log.error(TAG, () -> describeInvalidFolders(item));
            return;
        }

        final Cursor c = (Cursor)item;

        handleFoldersCursor(c);
    }

    private static String describeInvalidFolders(final Object item) {
        return "Invalid folders: " + item;
    }

    /**
     * Order of cases: while loading, a spinner; with a search, the empty search view; otherwise
     * the source placeholder, adjusted for a device or a filter. Without a filter, a loading view
     * replaces it while the source refreshes or has never synced.
     */
    @Override
    protected void fillEmptyView(ViewGroup scrollerRoot) {

        if(getPresenter().isLoading()) {
            //show the full view waiting placeholder
            showWaitingPlaceholder(scrollerRoot);
            return;
        }
        // A search that matches nothing shows the empty search view, not the source's placeholder.
        if (getPresenter().hasSearchFilter()) {
            inflateEmptySearch(scrollerRoot);
            return;
        }
        String title = placeholderTitle();
        String text = placeholderText();
        Object status = placeholderTag();
        int imageResId = getSourceResId();
        // The image starts as the source icon, and only a non-null filter replaces it.
        int placeholderResId = imageResId;
        boolean showLoading = false;

        FullSourceViewController control = getPresenter();
        if(control.isFilterActive()) {
            if (control.isDeviceSource()) {
                //it's a device source. Need to be handled differently
                title = messageLookup.getString("source_placeholder_fullview_device_title");
                text = messageLookup.getString("source_placeholder_fullview_device_text");
                // The portal URL is formatted from the customization's URL and its suffix, then
                // replaces the ${PORTAL_URL} token in the device text.
                String portalUrl = StringUtils.formatUrl(customization.getPortalUrl(),
                        StringUtils.getUrlSuffix(customization.getPortalUrl()));
                text = StringUtils.replaceAll(text, "${PORTAL_URL}", portalUrl);
                status = deviceFilterMarker;
            } else {
                //when a filter is set we transform the placeholder in a little status
                ViewFilter filter = control.getCurrentFilter();
                if(filter != null) {
                    title = filter.getTooltip(messageLookup);
                    text = filter.getDescription(messageLookup);
                    placeholderResId = filter.getItemCount();
                    status = filter.getLock();
                }
            }
        } else {
            // Computed only when no filter is active: a running refresh, or a source that has not
            // synced once, shows the loading placeholder with the source icon.
            showLoading = controller.getRefreshTrigger().isRunning()
                    || !SyncStateKt.hasSyncedAtLeastOnce(getSource());
            if(showLoading) {
                title = messageLookup.getString("loading_string");
            }
        }
        if(showLoading) {
            showLoadingPlaceholder(title, imageResId, scrollerRoot);
        } else {
            // Only the full placeholder is tagged; the loading placeholder leaves the root's tag
            // as it was.
            scrollerRoot.setTag(status);
            showPlaceholder(title, text, placeholderResId, scrollerRoot);
        }
    }

    protected void showWaitingPlaceholder(ViewGroup container) {
        View.inflate(getHostActivity(), R.layout.vwprogress, container);
        // Tagged with helper, the same value getEmptyStateTag returns while the presenter is
        // loading.
        container.setTag(helper);
    }

    @Override
    public RefreshablePlugin getSourcePlugin() {
        return getSource();
    }

    @Override
    public void showEmptyState() {
        // Shows the empty view when the grid has nothing to show.
        setLoading(false);
    }

    /**
     * Only a host that is a MainView is asked to refresh; other hosts are left alone.
     */
    @Override
    public void flush() {
        AppCompatActivity activity = getHostActivity();
        if (activity instanceof MainView) {
           ((MainView)activity).refreshMain();
        }
    }

    /**
     * Posts only when the group's folder state differs from the requested one, so repeated calls
     * with the same value do nothing.
     */
    @Override
    public void onFoldersActive(final boolean isActive) {
        Log.debug(TAG, () -> describeFoldersActive(isActive));

        if (adapterGroup != null && adapterGroup.containsAdapter(foldersAdapter) != isActive) {
            post(() -> setFoldersActive(isActive));
        }
    }

    /**
     * Handles each state from the stream subscribed in onResume. A non-null items cursor updates
     * the grid, the searching flag shows the pulsing indicator or hides it, and a non-empty
     * message is posted as a toast.
     */
    protected void onSearchStateChanged(FullSourceViewState state) {
        if(state.getItemsCursor() != null) {
            handleMetadataCursor(state.getItemsCursor());
        }
        if (state.getSearching()) {
            searchingView.setVisibility(View.VISIBLE);
            searchingAnimator.start();
        } else {
            searchingView.setVisibility(View.GONE);
        }

        if(StringUtils.isNotEmpty(state.getMessage())) {
            controller.getSyncManager().postToast(state.getMessage());
        }
    }

    /**
     * Does nothing before onCreate has cached the activity, or when the activity has no support
     * action bar.
     */
    public void setActionBarEnabled(boolean value) {
        if(hostActivity != null) {
            ActionBar bar = hostActivity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(value);
            }
        }
    }

    /**
     * The fragment's own handling runs first; the presenter sees the result only when it exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FullSourceViewController control = getPresenter();
        if(control != null) {
            control.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The presenter's answer decides whether back was consumed.
        return getPresenter().handleBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Set before super.onCreate, which already builds the presenter with it (createController).
        controller  = AppInitializer.getInstance().getController();
        super.onCreate(bundle);

        // Cached after super.onCreate; the null checks on hostActivity cover anything that runs
        // earlier.
        hostActivity = (AppCompatActivity) getActivity();

        // The up arrow is on from creation, and its home press is routed to onBackPressed.
        setActionBarEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // These views come from the parent's layout, so they can be found only after
        // super.onCreateView returns.
        searchingView = view.findViewById(R.id.fullsource_searching);

        View img = view.findViewById(R.id.fullsource_searching_image);
        // Scales the image to 1.5 times over 1000 ms and back again, forever: REVERSE makes every
        // other repeat run backwards.
        searchingAnimator = ObjectAnimator.ofPropertyValuesHolder(img,
                PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1.5f));
        searchingAnimator.setDuration(1000);
        searchingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        searchingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        searchingAnimator.setRepeatMode(ObjectAnimator.REVERSE);

        // Runs each time the view is created, reading the same arguments.
        applyArgumentFilters();

        if(savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState.
            selectedIds = (ArrayList)savedInstanceState.getSerializable("selectedId");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Actions posted before destruction then return early in updateFolders, updateMetadata and
        // the two enable methods.
        itemsAdapter     = null;
        foldersAdapter   = null;
        adapterGroup     = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.info(TAG, () -> describeMenuItem(item));

        // Home goes through onBackPressed, so the presenter decides what up does; ids not listed
        // here go to the parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menuid_enter_multiselect:
                getPresenter().setMultiSelectEnabled(true);
                return true;
            case R.id.menuid_layout:
                // The presenter stores the new type, and getShownLayoutType reads it back from
                // there.
                getPresenter().setLayoutType(nextLayoutType());
                return true;
            case R.id.menuid_view_order:
                getPresenter().showViewOrderDialog();
                return true;
            case R.id.menuid_viewconnection:
                getPresenter().openServiceConnection();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Connection settings, which this grid takes (onOptionsItemSelected) and shows for a service's items.
        inflater.inflate(R.menu.menu_fullsource_connection, menu);
    }

    @Override
    protected ThumbnailsGridView.LayoutType getShownLayoutType() {
        return getPresenter().getLayoutType();
    }

    /** The layout after the presenter's current one, in the enum's order (List, Grid, Mosaic, then List again). */
    private ThumbnailsGridView.LayoutType nextLayoutType() {
        ThumbnailsGridView.LayoutType[] types = ThumbnailsGridView.LayoutType.values();
        // Wraps after the last constant: with three types and the current one at ordinal 2, (2 +
        // 1) % 3 gives ordinal 0.
        return types[(getPresenter().getLayoutType().ordinal() + 1) % types.length];
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is prepared, including after updateMetadata invalidates it.
        super.onPrepareOptionsMenu(menu);

        FullSourceViewController control = getPresenter();
        if (control != null) {

            // Enable the upload only for a general filter
            boolean uploadAllowed = !control.hasLabelFilter() &&
                    !control.hasFolderFilter() &&
                    !control.isDeviceSource() &&
                    !control.hasService() &&
                    !control.hasDateRangeFilter();
            // Upload is only ever hidden here, never shown, so an item already hidden stays
            // hidden.
            MenuItem uploadItem = menu.findItem(R.id.menuid_fullsource_upload);
            if (uploadItem != null && !uploadAllowed) {
                uploadItem.setVisible(false);
            }

            // True only for a source that is not a device source.
            boolean deviceOwned = !control.isDeviceSource();

            // The multiselect and move is allowed only if the devices owns the items
            MenuItem item = menu.findItem(R.id.menuid_enter_multiselect);
            if (item != null) {
                SpannableString ss = new SpannableString(item.getTitle());
                // Hidden and disabled for a device source or an empty grid. The greyed span is set
                // as well, and the title is set back on the item in every case.
                if(!deviceOwned || control.getItemCount() == 0) {
                    item.setEnabled(false);
                    item.setVisible(false);
                    ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, ss.length(), 0);
                }
                item.setTitle(ss);
            }
            item = menu.findItem(R.id.menuid_viewconnection);
            if(item != null) {
                // Visible only for a non-device source that has a service.
                item.setVisible(control.isDeviceSource() ||
                        !control.hasService() ? false : true);
            }

            // The cast button is shown only if the source supports it
            item = menu.findItem(R.id.media_route_menu_item_chromecast);
            if(item != null) {
                item.setVisible(getSource().isRemotePlaySupported());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribed again on every resume and added to the lifecycle disposable. Each state is
        // logged under TAG and then handled by onSearchStateChanged, while stream errors are only
        // logged.
        lifecycleDisposable().add(getPresenter().getResultsStream()
                .compose(RxLogUtils.logObservable(TAG))
                .subscribe(this::onSearchStateChanged, RxUtils.LOG_ERROR));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the restore in onCreateView.
        outState.putSerializable("selectedId", selectedIds);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void pickFolderForItems(List<Long> selectedIds) {

        // Copied, so later changes to the caller's list do not alter what onFolderPicked submits.
        this.selectedIds = new ArrayList<Long> (selectedIds);
        folderPickerLauncher.launch(FolderPickerContract.getAddConfiguration());
    }

    @Override
    public void trackEvent(Event event) {
        // Sent with no extra properties.
        getAnalytics().trackEvent(event, null);
    }

    @Override
    public FullSourceViewController getPresenter() {
        // Narrows the parent's presenter, which is expected to be a FullSourceViewController; if
        // it is not, this cast throws.
        return (FullSourceViewController) super.getPresenter();
    }
}
