/*
 * Finds and frees local copies of media items of one sync source. openItemCursor selects the rows
 * that qualify by local path or URI, sync flags and guid. computeSourceStats skips guids the
 * server reports as deleted, clears the local paths of rows the ItemFilter accepts, and totals
 * their sizes. collectUris returns content URIs and rows for a batch delete, and deleteTask clears
 * the paths of a chosen list in one transaction. After scanning or deleting, notification 14 is
 * hidden when the eligible size computed by computeSpaceStats is below the expand-phone alert
 * threshold.
 */
package com.gallavio.client.controller;

import android.net.Uri;
import android.os.Build;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.platform.FileSystemInfo;
import app.sync.anchor.AnchorState;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.FilterCriteria;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiSyncClient;
import com.gallavio.util.LogUtils;

import welleza.FreeUpSpacePresenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SpaceSaverController {
    private static final String TAG_LOG = "SpaceSaverController";

    /**
     * Decides per row which eligible items computeSourceStats counts and clears. collectUris and
     * computeSpaceStats do not consult it.
     */
    public interface ItemFilter {
        public boolean accept(RefreshablePlugin source, StorageRecord tuple);
    }

    private final ItemFilter filter;
    private final RefreshablePlugin source;
    /**
     * When present, and only below SDK 29, this path adds one more item_path condition to the
     * eligibility query.
     */
    private final common.Optional<String> pathRegistry;

    /**
     * Uses the sync source the connector returns for 2048 and the SD card path guessed by the
     * controller utilities.
     */
    public SpaceSaverController(final ItemFilter filter) {
        this(getDefaultSource(), filter, Controller.getInstance()
                .getUtils()
                .guessExternalSdCardPath());
    }

    public SpaceSaverController(final RefreshablePlugin source, final ItemFilter filter, final common.Optional<String> path) {
        this.filter = filter;
        this.pathRegistry = path;
        this.source = source;
    }

    /**
     * Fetches the guids deleted on the server first; if that fails it returns zero size and count
     * without touching any row. Each other row the filter accepts has its size added and its local
     * paths cleared during the scan. For example, accepted rows of size 3,000,000 and 1,500,000
     * give totalSize 4,500,000 and count 2.
     */
    protected SourcePluginStats computeSourceStats(final RefreshablePlugin source) {
        List<String> notRemovableGuids = null;
        try {
            notRemovableGuids = getRemoteGuids(source);
        } catch (final Exception e) {
            LogUtils.error(TAG_LOG, () -> remoteChangesError(), e);
            return new SourcePluginStats(source.getId(), 0, 0);
        }

        RecordCursor itemCursor = null;
        long totalSize = 0;
        int count = 0;

        itemCursor = openItemCursor(source);
        final Table table = source.getActiveTable();

        try {
            table.open();
            // openItemCursor returns null for a null source or a failed query. In that case the
            // loop is skipped and zero totals are returned.
            while (itemCursor != null && itemCursor.hasMoreElements()) {
                final StorageRecord tuple = itemCursor.nextElement();
                final String id = tuple.getString(tuple.indexOf("guid"));
                if (notRemovableGuids.contains(id)) {
                    LogUtils.infoLazy(TAG_LOG, () -> skippingItemMessage(id));
                } else {
                    if (filter.accept(source, tuple)) {
                        final long mediaSize = tuple.getLong(tuple.indexOf("size"));
                        totalSize += mediaSize;
                        count++;
                        deleteItemLocally(table, tuple);
                    }
                }
            }
        } catch (final IOException e) {
            LogUtils.errorLazy(TAG_LOG, () -> unableToOpenTableMessage(table));
        } finally {
            try {
                table.close();
            } catch (final Exception e) {
            }
            try {
                if (itemCursor != null) {
                    itemCursor.close();
                }
            } catch (final Exception e) {
            }
        };
        return new SourcePluginStats(source.getId(), totalSize, count);
    }

    private static RefreshablePlugin getDefaultSource() {
        return Controller.getInstance()
                .getConnector()
                .getSyncSource(2048);
    }

    /**
     * Sums the size of every row the eligibility query returns, with no server-deletion check, no
     * ItemFilter and no writes. The cursor is closed even when reading throws.
     */
    protected SourcePluginStats computeSpaceStats(final RefreshablePlugin source) {
        RecordCursor itemCursor = openItemCursor(source);
        long totalSize = 0;
        int count = 0;
        try {
            if (itemCursor != null) {
                while (itemCursor.hasMoreElements()) {
                    final StorageRecord tuple = itemCursor.nextElement();
                    final long mediaSize = tuple.getLong(tuple.indexOf("size"));
                    totalSize += mediaSize;
                    count++;
                }
            }
            final SourcePluginStats stats = new SourcePluginStats(source.getId(), totalSize, count);
            LogUtils.debugLazy(TAG_LOG, () -> queryTerminatedMessage(source, stats));
            return stats;
        } finally {
            if (itemCursor != null) {
                itemCursor.close();
            }
        }
    }

    /**
     * Starts fetchBatch from the end id of the source's AnchorState sync anchor and keeps only the
     * change set.
     */
    private SapiSyncClient.ChangeSet getRemoteChanges(final RefreshablePlugin source) throws SapiException {
        final long sid = ((AnchorState) source.getSyncSource().getSyncAnchor()).getEndId();
        return source.getSyncHandler().fetchBatch(sid).changes;
    }

    /**
     * Returns null for a null source, or when building or running the query throws. Both callers
     * that scan check for null before reading.
     */
    private RecordCursor openItemCursor(final RefreshablePlugin source) {
        RecordCursor itemCursor = null;
        if (source == null) {
            return itemCursor;
        }
        try {
            final Table activeTable = source.getActiveTable();

            final FilterCriteria filterCriteria = new FilterCriteria();
            if (Build.VERSION.SDK_INT >= 29) {
                filterCriteria.addCondition(activeTable.getColumnIndex("item_uri"), true, 6, "content://%");
            } else {
                filterCriteria.addCondition(activeTable.getColumnIndex("item_path"), true, 6, "file://%");
                pathRegistry.ifPresent(path -> addLocalPathFilter(filterCriteria, activeTable, path));
            }
            // The conditions on dirty, dirty_content, deleted, upload_content_status and guid
            // apply at every SDK level. The selected columns cover the size, guid and item_uri
            // reads done by the callers.
            filterCriteria.addCondition(activeTable.getColumnIndex("dirty"), true, 0, 0);
            filterCriteria.addCondition(activeTable.getColumnIndex("dirty_content"), true, 0, 0);
            filterCriteria.addCondition(activeTable.getColumnIndex("deleted"), true, 0, 0);
            filterCriteria.addCondition(activeTable.getColumnIndex("upload_content_status"), true, 0, 2L);
            filterCriteria.addCondition(activeTable.getColumnIndex("guid"), true, 8, "NOT NULL");
            filterCriteria.setColumns(new String[]{"id", "size", "item_path", "item_uri", "guid"});
            itemCursor = activeTable.selectWithFlag(filterCriteria, true);
        } catch (final Exception e) {
            LogUtils.debugLazy(TAG_LOG, () -> queryErrorMessage(source, e));
        }
        return itemCursor;
    }

    private static void addLocalPathFilter(final FilterCriteria filterCriteria, final Table activeTable, final String path) {
        filterCriteria.addCondition(activeTable.getColumnIndex("item_path"), true, 7, "file://" + path + "/%");
    }

    /**
     * Copies the deletedItems array of the change set into a list of guids. A missing array yields
     * an empty list, so no row is skipped.
     */
    private List<String> getRemoteGuids(final RefreshablePlugin source) throws Exception {
        final List<String> guids = new ArrayList<>();
        final SapiSyncClient.ChangeSet changes = getRemoteChanges(source);
        if (changes.deletedItems != null) {
            for (int i = 0; i < changes.deletedItems.length(); i++) {
                guids.add(changes.deletedItems.getString(i));
            }
        }
        return guids;
    }

    /**
     * Writes a record with the original key and emptied path fields through
     * MediaMetadataUtils.updateItem. Failures are logged, not rethrown, so the scan in
     * computeSourceStats continues.
     */
    protected void deleteItemLocally(final Table table, final StorageRecord tuple) {
        try {
            final StorageRecord replacement = table.newRecordWithKey(tuple.getKey());
            clearLocalPaths(replacement);
            MediaMetadataUtils.updateItem(replacement, table);
        } catch (final Exception e) {
            LogUtils.errorLazy(TAG_LOG, () -> clearPathsError());
        }

    }

    /**
     * Builds the same replacement as deleteItemLocally but writes it with
     * table.updateNotify(replacement, false). deleteTuples calls it inside its transaction, and
     * errors are only logged.
     */
    private void deleteItem(final Table table, final StorageRecord item) {
        try {
            final StorageRecord replacement = table.newRecordWithKey(item.getKey());
            clearLocalPaths(replacement);
            table.updateNotify(replacement, false);
        } catch (final Exception e) {
            LogUtils.error(TAG_LOG, () -> clearPathsError3(), e);
        }
    }

    /**
     * Empties item_path, item_uri and native_folder_name. A failure stops at the failing column
     * and is logged, and the caller still writes the record.
     */
    protected void clearLocalPaths(final StorageRecord replacement) {
        try {
            replacement.setValue(replacement.indexOf("item_path"), "");
            replacement.setValue(replacement.indexOf("item_uri"), "");
            replacement.setValue(replacement.indexOf("native_folder_name"), "");
        } catch (final Exception e) {
            LogUtils.error(TAG_LOG, () -> clearPathsError2(), e);
        }
    }

    /**
     * Integer division truncates: 5,767,168 available bytes in private storage give 5 MB.
     */
    private long getFreeSpaceMb() {
        final FileSystemInfo store = ServiceLocator.getFileSystemInfo();
        return store.getAvailableBytes(store.getPrivateStoragePath()) / (1024 * 1024);
    }

    /**
     * Makes the same call as clear. It runs after a scan or delete when hasEnoughSpace is false.
     */
    private void scheduleCleanup() {
        Controller.getInstance().getScheduler()
                .hideNotification(14);
    }

    /**
     * Clears what the space saver left for the user: its scheduled low-space notification (14).
     */
    public void clear() {
        Controller.getInstance().getScheduler().hideNotification(14);
    }

    private static String queryTerminatedMessage(final RefreshablePlugin source, final SourcePluginStats stats) {
        return "Query terminated for source " + source.getName() + " source statistics are:" + stats;
    }

    private static String queryErrorMessage(final RefreshablePlugin source, final Exception e) {
        return "Query terminated for source " + source.getName() + " terminated with error: " + e.getMessage();
    }

    private static String skippedItemMessage(final String id) {
        return String.format("Skipping item '%s' since it has been removed from server", id);
    }

    private static String remoteChangesError() {
        return "Failed to get remote changes, we cannot go on with clean operation";
    }

    private static String remoteChangesError2() {
        return "Failed to get remote changes, we cannot go on with clean operation";
    }

    private static String skippingItemMessage(final String id) {
        return String.format("Skipping item '%s' since it has been removed from server", id);
    }

    private static String unableToOpenTableMessage(final Table table) {
        return "Unable to open table " + table.getTableName();
    }

    private static String clearPathsError() {
        return "error trying to clear local item paths on tuple";
    }

    private static String clearPathsError3() {
        return "error trying to clear local item paths on tuple";
    }

    private static String clearPathsError2() {
        return "error trying to clear local item paths on tuple";
    }

    private static String lowSpaceMessage(final boolean isLowSpace) {
        return "Device low space: " + isLowSpace;
    }

    /**
     * Runs computeSourceStats, which also clears the paths of accepted items. It then queries the
     * eligible size again and compares it with the threshold.
     */
    public SpaceSummary collectSummary() {

        final List<SourcePluginStats> stats = new Vector<SourcePluginStats>();

        final SourcePluginStats pluginStats = computeSourceStats(source);
        stats.add(pluginStats);

        if (!hasEnoughSpace()) {
            scheduleCleanup();
        }

        return new SpaceSummary(stats);
    }

    /**
     * Returns two parallel lists in cursor order: the parsed item_uri of each eligible row not
     * deleted on the server, and the row itself. Rows with a null item_uri are left out of both
     * lists. If the deleted guids cannot be fetched, both lists are empty.
     */
    public FreeUpSpacePresenter.BatchDeleteInfo collectUris() {
        final List<Uri> uris = new ArrayList<>();
        final List<StorageRecord> items = new ArrayList<>();

        List<String> notRemovableGuids = null;
        try {
            notRemovableGuids = getRemoteGuids(source);
        } catch (final Exception e) {
            LogUtils.error(TAG_LOG, () -> remoteChangesError2(), e);
            return new FreeUpSpacePresenter.BatchDeleteInfo(new ArrayList<Uri>(), new ArrayList<StorageRecord>());
        }

        RecordCursor itemCursor = null;

        itemCursor = openItemCursor(source);
        final Table table = source.getActiveTable();

        try {
            table.open();
            while (itemCursor.hasMoreElements()) {
                final StorageRecord tuple = itemCursor.nextElement();
                final String id = tuple.getNullableString(tuple.indexOf("guid"));
                if (notRemovableGuids.contains(id)) {
                    LogUtils.infoLazy(TAG_LOG, () -> skippedItemMessage(id));
                } else {
                    final String uri = tuple.getNullableString(tuple.indexOf("item_uri"));
                    if (uri != null) {
                        uris.add(Uri.parse(uri));
                        items.add(tuple);
                    }
                }
            }
        } catch (final Throwable t) {
            LogUtils.error(TAG_LOG, () -> uriCollectError(), t);
        } finally {
            try {
                table.close();
            } catch (final Exception e) {
            }
            try {
                itemCursor.close();
            } catch (final Exception e) {
            }
        }

        return new FreeUpSpacePresenter.BatchDeleteInfo(uris, items);
    }

    private static String uriCollectError() {
        return "Error while collecting uris";
    }

    /**
     * Nothing is deleted until the supplier's get is called. deleteTuples then runs on the thread
     * that calls it.
     */
    public functional.Supplier<SpaceSummary> deleteTask(final List<StorageRecord> toDelete) {
        return () -> deleteTuples(toDelete);
    }

    /**
     * Adds each row's size and count before calling deleteItem, all inside one transaction. Any
     * exception skips commitTransaction, while endTransaction and close still run in finally.
     */
    private SpaceSummary deleteTuples(final List toDelete) {
        final Table table = source.getActiveTable();
        long totalSize = 0;
        int count = 0;
        try {
            table.open();
            table.beginTransaction();
            for (Object delete : toDelete) {
                final StorageRecord tuple = (StorageRecord) delete;
                final long mediaSize = tuple.getLong(tuple.indexOf("size"));
                totalSize += mediaSize;
                count++;
                deleteItem(table, tuple);
            }
            table.commitTransaction();
        } catch (final Exception e) {
            LogUtils.error(TAG_LOG, ()->deleteCallbackError(), e);
        }finally {
            try {
                table.endTransaction();
            } catch (final IOException e) {}
            try {
                table.close();
            } catch (final Exception e) {
            }
        }


        // Same threshold check as in collectSummary, made after the transaction has ended.
        if(!hasEnoughSpace()) {
            scheduleCleanup();
        }

        final List<SourcePluginStats> stats = new ArrayList<>();
        stats.add(new SourcePluginStats(source.getId(), totalSize, count));
        return new SpaceSummary(stats);
    }

    /**
     * Low when the whole megabytes free in private storage are below the critical threshold; for
     * example, 450 free against a threshold of 500 is low.
     */
    public boolean isDeviceLowSpace() {
        final long freeMem = getFreeSpaceMb();
        final boolean isLowSpace = freeMem < Controller.getInstance().getCustomization().getFreeUpSpaceCriticalThresholdInMb();
        LogUtils.infoLazy(TAG_LOG, () -> lowSpaceMessage(isLowSpace));
        return isLowSpace;
    }

    /**
     * Compares the summed eligible size from computeSpaceStats with getExpandPhoneAlertThreshold.
     * A total equal to the threshold counts as enough.
     */
    public boolean hasEnoughSpace() {
        return computeTotalSpaceStats().getTotalSize() >= Controller.getInstance().getCustomization().getExpandPhoneAlertThreshold();
    }

    /**
     * Builds a one-entry summary for the single configured source from computeSpaceStats. It only
     * reads and changes no rows.
     */
    public SpaceSummary computeTotalSpaceStats() {
        final Vector<SourcePluginStats> stats = new Vector<SourcePluginStats>();
            stats.add(computeSpaceStats(source));
        return new SpaceSummary(stats);
    }

    private static String deleteCallbackError() {
        return "error in delete callback";
    }
}
