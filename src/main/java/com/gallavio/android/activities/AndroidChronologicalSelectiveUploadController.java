package com.gallavio.android.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.database.Cursor;

import com.gallavio.android.source.media.gallery.SelectiveUploadGalleryFragment;
import com.gallavio.client.controller.AbstractUploadController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TransferJobControl;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Log2;
import com.gallavio.util.RxUtils;

import app.family.LocalItemRefresher;

import io.reactivex.Observable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.mediametadata.MediaMetadataUtils;

import common.Optional;

import storage.SqlCursor;

import app.screen.MenuView;

import app.titles.SelectionTitleProvider;

import ui.ThumbnailsScreen;

/**
 * Selective upload controller showing either a folder list (one row per native_folder_name) or the
 * items of one open folder, newest first. Selection and size are reported through
 * TransferJobControl.
 */
public class AndroidChronologicalSelectiveUploadController extends BaseListFragment
        implements TransferJobControl {

    /**
     * allIds is compared against visibleIds when the selection is rebuilt on resume. selectedIds
     * is handed out directly by getSelectedIds2, so callers see later changes to it.
     */
    private final Vector<Long> allIds = new Vector<Long>();
    private final Vector<Long> selectedIds = new Vector<Long>();
    // The name of the currently open folder
    private String folderName = "";
    // Flag set if we are in a folder
    private boolean inFolder = false;
    /**
     * Holds the folder-list query result. Null means the next getCachedCursor call queries again.
     */
    private Cursor cachedCursor;

    private final LocalItemHandler itemHandler;

    public AndroidChronologicalSelectiveUploadController(ThumbnailsScreen screen, Controller controller) {
        super(screen, controller);
        // Reloads here are driven explicitly, through refreshAll and refreshContent.
        setAutoRefresh(false);
        itemHandler = new LocalItemHandler(plugin, (Context) screen.getContainer());
    }

    /**
     * Updates the selection, keeping only the selected ids that are still visible.
     * Shows an error if some selected items are no longer visible.
     */
    private void updateSelection(AbstractUploadController uploadController) {
        Vector<Long> filteredSelectedImages= new Vector<Long>();
        // With no known ids or nothing visible, the selection is left as it is and no error is
        // shown.
        if (allIds.isEmpty() || visibleIds.isEmpty()) {
            return;
        }

        //
        // Find only currently filtered items
        //
        for (Long id: allIds) {
            if (visibleIds.contains(id)) {
                filteredSelectedImages.add(id);
            }
        }
        // Every branch ends with selectedIds equal to the allIds that are still visible, in allIds
        // order. For example, with allIds {1,2,3} and visibleIds {2,3}, a selection of {2,3,4}
        // becomes {2,3} silently. A selection of {2} also becomes {2,3}, but the error is shown.
        if (filteredSelectedImages.isEmpty()) {
            selectedIds.clear();
        } else if (selectedIds.containsAll(filteredSelectedImages)) {
            // If all selected items are still filtered then
            // we keep them all selected
            selectedIds.clear();
            selectedIds.addAll(filteredSelectedImages);
        } else {
            selectedIds.clear();
            selectedIds.addAll(filteredSelectedImages);
            // Without an upload controller, the selection is still replaced, but no error is
            // shown.
            if (uploadController != null) {
                uploadController.showIllicitItemsError();
            }
        }
    }

    /**
     * Builds the grouped folder-list query, not the per-folder item query from queryItems.
     */
    private Cursor queryCursor() {
        Table table = getTable();
        return queryTable(table);
    }

    private void exitFolder() {
        inFolder = false;
        ((SelectiveUploadGalleryFragment) screenView).updateFolderState();
    }

    private void setMultiSelect(boolean val) {
        if (screenView.getContainer() instanceof MenuView) {
            ((MenuView) (screenView.getContainer())).setMenuVisible(val);
        }
    }

    @Override
    protected void refreshViews() {
        super.refreshViews();
        refreshAll();
    }

    private void enterFolder() {
        inFolder = true;
        ((SelectiveUploadGalleryFragment) screenView).updateFolderState();
    }

    /**
     * Returns the columns defined in the projection of the table query
     */
    private String[] getProjectionColumns() {
        return new String[] {
                "_id",
                "media_type"
        };
    }

    @Override
    protected boolean supportsPreview() {
        return false;
    }

    /**
     * Returns a map to be used by the query
     */
    private Map<String, String> getColumnMap() {
        Map<String, String> projectionMap = new HashMap<String, String>();
        // The id column is exposed as _id because Android cursor adapters look up rows by a column
        // of that name.
        projectionMap.put("_id", "id AS _id");
        projectionMap.put("media_type", "media_type");
        return projectionMap;
    }


    /**
     * One row per folder, sorted by folder name. The extra count column, aliased ignore_preview,
     * carries the number of rows in each folder group.
     */
    private FilterCriteria buildQuery(Table table) {
        FilterCriteria query = table.createFilter();
        query.setProjection(getProjectionColumns());
        query.setProjectionMap(getColumnMap());
        query.addFilter(getTable().getColumn("native_folder_name"), true, 8, "NOT NULL");
        query.setGroupBy("native_folder_name");
        query.addColumn("count", "COUNT(native_folder_name) AS ignore_preview");
        query.setOrderBy("native_folder_name ASC");
        query.setHaving("MAX(creation_date)");
        return query;
    }

    /**
     * Sets the current cursor to null in order to recompute it the next time
     * it is accessed.
     */
    private void clearCursor() {
        cachedCursor = null;
    }

    /**
     * Return a flag indicating whether we are in folder mode or not.
     */
    private boolean isFolderMode() {
        return ((SelectiveUploadGalleryFragment) screenView).isFolderMode();
    }

    /**
     * Returns the cursor, querying it if it is not cached yet
     */
    public Cursor getCachedCursor() {
        // A failed query leaves the cache null, so the next call tries again.
        if (cachedCursor == null) {
            cachedCursor = queryCursor();
        }
        return cachedCursor;
    }

    @Override
    public Table getTable() {
        return plugin.getMetadataTable();
    }

    @Override
    public void resetSelection() {
        setAllSelected(false);
        setSelectionMode(false);
        updateView();
        updateHintMessage();
    }

    @Override
    public int getSelectionKind() {
        // The count of selected ids.
        return selectedIds.size();
    }

    /**
     * Acts only while the folder list is shown. Tapping a row switches to that folder's contents.
     * The options menu is invalidated in either case.
     */
    protected void openFolder(StorageRecord item) {
        if (isFolderMode()) {
            enterFolder();

            screenView.setBackNavigation(true);
            // We are no longer in folder mode
            ((SelectiveUploadGalleryFragment) screenView).setFolderMode(false);
            // Read the folder name from the item
            if (item != null) {
                folderName = item.getString(item.getColumnIndex("native_folder_name"));
            }
            // Show a folder view, i.e. a gallery showing the elements in a folder
            updateView();
            updateHintMessage();
        }
        ((ScreenBasicFragmentActivity) screenView.getContainer()).invalidateOptionsMenu();
    }

    @Override
    public void setDeferred(boolean deferred) {
        // Applies the deferred flag to the items selected at call time.
        new LocalItemRefresher(plugin, itemHandler).refreshItems(getSelectedItems(), deferred);
    }

    public void refreshAll() {
        // Refresh the view displaying all medias
        clearCursor();
        reloadCursorAsync();
    }

    /**
     * This method is invoked whenever a folder layout becomes visible/hidden
     */
    public void onFolderVisibilityChanged(boolean visible) {
        // Hiding the folder layout triggers a view update. The menu shows only while the folder
        // layout is visible.
        if (!visible) {
            notifyScanCompleted();
        }
        setMultiSelect(visible);
    }

    public boolean isInFolder() {
        return inFolder;
    }

    @Override
    protected int getMaxSelection()  {
        // No upper bound on how many items can be selected.
        return Integer.MAX_VALUE;
    }

    /**
     * Return the ids that are currently selected
     */
    @Override
    public Vector<Long> getSelectedIds2() {
        return selectedIds;
    }

    @Override
    public long getBytesToUpload() {
        // Reduces with Math::max, so the result is the size of the largest selected item with
        // metadata, not a sum. For example, sizes 10, 30 and 20 give 30. Items without metadata
        // are skipped, and an empty selection gives 0.
        return Observable.fromIterable(getSelectedItems())
                .map(this::getItemInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(MediaMetadataUtils::getSize)
                .reduce(0L, Math::max)
                .e();
    }

    private Optional getItemInfo(Long itemId) throws Exception {
        // Empty when no metadata row exists for the id.
        return Optional.ofNullable(MediaMetadataUtils.getItemByKey(itemId, getTable()));
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    protected Cursor queryItems() {
        Table table = getTable();
        FilterCriteria query = table.createFilter();
        query.setProjection(plugin.getProjection());
        query.setProjectionMap(plugin.getProjectionMap());

        // The folder filter is skipped only when folderName is null. That happens when the tapped
        // row's folder name column reads null.
        if (folderName != null) {
            query.addFilter(
                    getTable().getColumn("native_folder_name"),
                    false,
                    6,
                    folderName);
        }
        // Newest items first.
        query.setOrderBy("creation_date DESC");
        return executeQuery(table, query);
    }

    /**
     * Opens the table before each execute. Returns null if execute throws IOException or returns
     * null; the error is only logged.
     */
    private Cursor executeQuery(Table table, FilterCriteria query) {
        SqlCursor metadataLoaders = null;
        try {
            table.open();
            metadataLoaders = (SqlCursor) table.execute(query);
        } catch (IOException e) {
            Log2.error(() -> getErrorMessage(e));
        }
        if (metadataLoaders != null) {
            return metadataLoaders.getCursor();
        }
        return null;
    }

    private static String getErrorMessage(IOException e) {
        return e.getMessage();
    }

    @Override
    public boolean onBackPressed() {
        // While the folder list is shown there is nothing to go back to, so the event is left to
        // the caller.
        if ( isFolderMode() ) {
            return false;
        }

        // Returns from a folder to the folder list and consumes the event.
        exitFolder();

        ((SelectiveUploadGalleryFragment) screenView).setFolderMode( true );
        screenView.setBackNavigation(false);
        updateView();
        updateHintMessage();
        ((ScreenBasicFragmentActivity) screenView.getContainer()).invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onThumbnailClick(ThumbnailView view) {
        // In the folder list, a tap opens the folder. Inside a folder, it goes to the base
        // thumbnail handling.
        if (isFolderMode()) {
            openFolder(view.getItem());
        } else {
            super.onThumbnailClick(view);
        }
    }

    @Override
    protected String getScreenTitle() {
        return new SelectionTitleProvider(this, localization).getTitle();
    }

    /**
     * Update the hint message
     */
    private void updateHintMessage() {
        // Needs the screen because the hint is set on its container.
        if(screenView == null) {
            return;
        }

        AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) screenView.getContainer();

        if ( isFolderMode() ) {
            screen.setHintMessage(localization.getString("folder_view_hint_message"));
        } else {
            screen.setHintMessage(localization.getString("upload_hint_message"));
        }
    }

    /**
     * Load the cursor asynchronously.
     */
    private void reloadCursorAsync() {
        // Without a screen there is nowhere to show the cursor, so no query is run.
        if (screenView == null) {
            return;
        }
        // The query runs on the scheduler from Schedulers.io(), and the cursor is delivered on the one
        // from AndroidSchedulers.mainThread(). Failures are only logged.
        Observable.fromCallable(this::getCachedCursor)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showCursor, RxUtils.LOG_ERROR);
    }

    /**
     * Shows the provided cursor
     * @param cursor The cursor to be showed
     */
    private void showCursor(Cursor cursor) throws Exception {
        ((SelectiveUploadGalleryFragment) screenView).setCursor(cursor);
    }

    /**
     * Notify that the scan is completed
     */
    private void notifyScanCompleted() {
        if(Log2.isLoggable(3)) {
            Log2.debug("AndroidChronologicalSelectiveUploadViewController", "notifyScanCompleted");
        }

        updateView();
    }

    /**
     * Executes the query
     * @param table The table
     * @return The obtained cursor
     */
    private Cursor queryTable(Table table) {
        FilterCriteria query = buildQuery(table);
        return executeQuery(table, query);
    }

    @Override
    public void updateView() {
        // refreshViews also calls refreshAll, so every view update drops the cached cursor and
        // queries again.
        refreshViews();
    }

    @Override
    public void refreshContent() {
        // UI steps need the screen. onContentRefreshed is still called without it.
        if (screenView != null) {
            updateSelectionState();
            updateActionBar();
            reloadCursorAsync();
            updateHintMessage();
        }

        onContentRefreshed();
    }

    @Override
    public void onSaveState(Map<String, Object> state) {
        super.onSaveState(state);
    }

    @Override
    public void onRestoreState(Map<String, Object> state) {
        super.onRestoreState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the selection, which may show the error for items that are no longer visible.
        if (screenView.getContainer() instanceof MenuView) {
            // Drop from the selection the items that are no longer visible
            updateSelection(((MenuView) (screenView.getContainer())).getMenu());
        }
    }
}
