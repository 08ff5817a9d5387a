package com.gallavio.android.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.database.Cursor;

import com.gallavio.android.source.media.gallery.SelectiveUploadGalleryFragment;
import com.gallavio.client.controller.AbstractUploadController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.TransferJobControl;
import com.gallavio.client.source.IdList;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Log;
import com.gallavio.util.RxUtils;

import io.reactivex.Observable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
     * is handed out directly by getSelectedIdsVector, so callers see later changes to it.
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
        setMarksEnabled(false);
        itemHandler = new LocalItemHandler(account, (Context) screen.getResult());
    }

    /**
     * Updates the selection, keeping only the selected ids that are still visible.
     * Shows an error if some selected items are no longer visible.
     */
    private void updateSelection(AbstractUploadController uploadController) {
        Vector<Long> filteredSelectedImages= new Vector<Long>();
        Vector<Long> visibleIds = getVisibleIds();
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
     * The ids of the items the grid currently shows.
     */
    private Vector<Long> getVisibleIds() {
        Vector<Long> ids = new Vector<Long>();
        IdList source = getThumbnailsSource();
        for (int i = 0; i < source.getCount(); i++) {
            ids.add(source.getIdAt(i));
        }
        return ids;
    }

    /**
     * TransferJobControl: marks all items as selected.
     */
    @Override
    public void selectAllItems() {
        selectAll();
    }

    /**
     * TransferJobControl: tells whether all the items are selected.
     */
    @Override
    public boolean areAllSelected() {
        return isAllSelected();
    }

    /**
     * Builds the grouped folder-list query, not the per-folder item query from queryItems.
     */
    public Cursor createCursor() {
        Table table = getActiveTable();
        return queryTable(table);
    }

    private void exitFolder() {
        inFolder = false;
        ((SelectiveUploadGalleryFragment) view).updateFolderState();
    }

    private void setMultiSelect(boolean val) {
        if (view.getResult() instanceof MenuView) {
            ((MenuView) (view.getResult())).setProgressVisible(val);
        }
    }

    @Override
    public void refreshView() {
        super.notifyDataChanged();
        refreshAll();
    }

    private void enterFolder() {
        inFolder = true;
        ((SelectiveUploadGalleryFragment) view).updateFolderState();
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
    protected boolean useThumbnails() {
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
        FilterCriteria query = table.newCriteria();
        query.setColumns(getProjectionColumns());
        query.setColumnAliases(getColumnMap());
        query.addCondition(getActiveTable().getColumnIndex("native_folder_name"), true, 8, "NOT NULL");
        query.setGroupColumn("native_folder_name");
        query.addColumn("count", "COUNT(native_folder_name) AS ignore_preview");
        query.setSortColumn("native_folder_name ASC");
        query.setHaving("MAX(creation_date)");
        return query;
    }

    /**
     * Sets the current cursor to null in order to recompute it the next time
     * it is accessed.
     */
    private synchronized void clearCursor() {
        cachedCursor = null;
    }

    /**
     * Return a flag indicating whether we are in folder mode or not.
     */
    private boolean isFolderMode() {
        return ((SelectiveUploadGalleryFragment) view).isFolderMode();
    }

    /**
     * Returns the cursor, querying it if it is not cached yet
     */
    public synchronized Cursor getCachedCursor() {
        // A failed query leaves the cache null, so the next call tries again.
        if (cachedCursor == null) {
            cachedCursor = createCursor();
        }
        return cachedCursor;
    }

    @Override
    public Table getActiveTable() {
        return account.getMetadataTable();
    }

    @Override
    public void deselectAll() {
        super.deselectAll();
        setMultiSelectEnabled(false);
        refresh();
        updateHintMessage();
    }

    @Override
    public int getSelectedIdsCount() {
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

            ((SelectiveUploadGalleryFragment) view).setActionBarEnabled(true);
            // We are no longer in folder mode
            ((SelectiveUploadGalleryFragment) view).setFolderMode(false);
            // Read the folder name from the item
            if (item != null) {
                folderName = item.getString(item.getColumnIndex("native_folder_name"));
            }
            // Show a folder view, i.e. a gallery showing the elements in a folder
            refresh();
            updateHintMessage();
        }
        ((ScreenBasicFragmentActivity) view.getResult()).invalidateOptionsMenu();
    }

    @Override
    public void uploadSelectedItems(boolean forced) {
        // Uploads the items selected at call time. They are the source's items already (this
        // screen lists its table), so they are queued as they are: forced (over mobile data too)
        // when requested, otherwise as a manual upload.
        List<StorageRecord> picked = new ArrayList<>();
        for (Long itemId : getSelectedItemIds()) {
            picked.add(MediaMetadataUtils.getItemByKey(itemId, getActiveTable()));
        }
        itemHandler.uploadItems(picked, forced ? LocalItemHandler.OperationType.Forced : LocalItemHandler.OperationType.Manual)
                .subscribe(() -> { }, RxUtils.LOG_ERROR);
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
    protected int getMaxItemsCount()  {
        // No upper bound on how many items can be selected.
        return Integer.MAX_VALUE;
    }

    /**
     * Return the ids that are currently selected
     */
    @Override
    public Vector<Long> getSelectedIdsVector() {
        return selectedIds;
    }

    @Override
    public long getLargestSelectedItemSize() {
        // Reduces with Math::max, so the result is the size of the largest selected item with
        // metadata, not a sum. For example, sizes 10, 30 and 20 give 30. Items without metadata
        // are skipped, and an empty selection gives 0.
        return Observable.fromIterable(getSelectedItemIds())
                .map(this::getItemInfo)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(MediaMetadataUtils::getSize)
                .reduce(0L, Math::max)
                .blockingGet();
    }

    private Optional<StorageRecord> getItemInfo(Long itemId) throws Exception {
        // Empty when no metadata row exists for the id.
        return Optional.ofNullable(MediaMetadataUtils.getItemByKey(itemId, getActiveTable()));
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    protected Cursor queryCursor() {
        Table table = getActiveTable();
        FilterCriteria query = table.newCriteria();
        query.setColumns(account.getSyncModes());
        query.setColumnAliases(account.getExtras());

        // The folder filter is skipped only when folderName is null. That happens when the tapped
        // row's folder name column reads null.
        if (folderName != null) {
            query.addCondition(
                    getActiveTable().getColumnIndex("native_folder_name"),
                    false,
                    6,
                    folderName);
        }
        // Newest items first.
        query.setSortColumn("creation_date DESC");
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
            metadataLoaders = (SqlCursor) table.select(query);
        } catch (IOException e) {
            Log.error(() -> getErrorMessage(e));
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

        ((SelectiveUploadGalleryFragment) view).setFolderMode( true );
        ((SelectiveUploadGalleryFragment) view).setActionBarEnabled(false);
        refresh();
        updateHintMessage();
        ((ScreenBasicFragmentActivity) view.getResult()).invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onThumbnailClicked(ThumbnailView view) {
        // In the folder list, a tap opens the folder. Inside a folder, it goes to the base
        // thumbnail handling.
        if (isFolderMode()) {
            openFolder(view.getItem());
        } else {
            super.onThumbnailClicked(view);
        }
    }

    @Override
    protected String getSelectionTitle() {
        return new SelectionTitleProvider(this, strings).getTitle();
    }

    /**
     * Update the hint message
     */
    private void updateHintMessage() {
        // Needs the screen because the hint is set on its container.
        if(view == null) {
            return;
        }

        AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) view.getResult();

        if ( isFolderMode() ) {
            screen.setHintMessage(strings.getString("folder_view_hint_message"));
        } else {
            screen.setHintMessage(strings.getString("upload_hint_message"));
        }
    }

    /**
     * Load the cursor asynchronously.
     */
    private void reloadCursorAsync() {
        // Without a screen there is nowhere to show the cursor, so no query is run.
        if (view == null) {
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
        ((SelectiveUploadGalleryFragment) view).updateCursor(cursor);
    }

    /**
     * Notify that the scan is completed
     */
    private void notifyScanCompleted() {
        if(Log.isLoggable(3)) {
            Log.debug("AndroidChronologicalSelectiveUploadViewController", "notifyScanCompleted");
        }

        refresh();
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
    public void refresh() {
        // refreshViews also calls refreshAll, so every view update drops the cached cursor and
        // queries again.
        refreshView();
    }

    @Override
    public void reloadItems() {
        // UI steps need the screen. onContentRefreshed is still called without it.
        if (view != null) {
            updateSelectionUi();
            updateActionBar();
            reloadCursorAsync();
            updateHintMessage();
        }

        updateEmptyState();
    }

    @Override
    public void saveState(Map<String, Object> state) {
        super.saveState(state);
    }

    @Override
    public void restoreState(Map<String, Object> state) {
        super.restoreState(state);
    }

    @Override
    public void tearDown() {
        super.tearDown();
        // Rebuilds the selection, which may show the error for items that are no longer visible.
        if (view.getResult() instanceof MenuView) {
            // Drop from the selection the items that are no longer visible
            updateSelection(((MenuView) (view.getResult())).getSelectionController());
        }
    }
}
