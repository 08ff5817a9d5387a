/*
 * Scans one MediaStore collection for rows added or modified since the last saved import time and
 * hands each row to the app's local item handler. A row is passed either as a new or changed item,
 * or as an update to a record already in the media source's active table. Subclasses supply the
 * collection URI, the projection, the plugin id and the rule for admitting new items. call() runs
 * the scan and saves the advanced cutoff in the source list under the collection URI. It returns
 * true when a recent invalid row means the work should run again later. Items whose file was
 * renamed or moved are matched to their old record by folder and size.
 */
package teltador;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalFileItem;
import com.gallavio.storage.LocalItem;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.LogUtils;
import com.gallavio.util.RxUtils;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import app.mediametadata.MediaMetadataUtils;
import app.troubleshooting.TroubleshootingMonitor;

public abstract class TeltaDorHandler implements Callable<Boolean> {
    protected final Context context;
    protected final Controller controller;

    public TeltaDorHandler(Context context,
                              Controller controller) {
        this.context = context;
        this.controller = controller;
    }

    @Override
    public Boolean call() {
        /*
         * MediaStore timestamps (DATE_ADDED, DATE_MODIFIED) are expressed in seconds,
         * while the last import time is stored in milliseconds.
         */
        int lastImportSec = (int) (getLastImportTime() / 1000);

        // The same cutoff fills both placeholders. For example, a saved time of 1,700,000,000,500
        // ms truncates to 1,700,000,000 s, so a row stamped 1,700,000,001 s or later in either
        // column is selected.
        String[] parameters = new String[]{
                String.valueOf(lastImportSec),
                String.valueOf(lastImportSec)
        };

        String where = "date_added > ? OR date_modified > ?";

        // Sorting by date_modified ascending processes the oldest change first, so when the loop
        // stops early at a recent invalid row, newestSeenTime covers only the rows before it.
        Cursor cursor = context.getContentResolver()
                .query(
                        getContentUri(),
                        this.getProjection(),
                        where,
                        parameters,
                        "date_modified ASC"
                );

        try {
            // A null cursor from the resolver ends the run with false and leaves the saved import
            // time unchanged.
            if (cursor == null) {
                return false;
            }

            /*
             * DateAdded and date modified are expressed in secs.
             * Need to be converted into millisec
             */
            long newestSeenTime = 0;

            /*
             * Track oldest modification timestamp to evaluate trouble with import.
             */
            long oldestModTime = Long.MAX_VALUE;

            // Set when a temporarily invalid item requires the work to be rescheduled
            boolean reschedule = false;

            // Run through the query result
            while (cursor.moveToNext()) {
                // Stopping at a recent invalid row leaves that row and every later one for the
                // next run. An old invalid row is skipped instead, and because continue bypasses
                // the newestSeenTime update, it does not advance the cutoff by itself.
                if (isInvalidItem(cursor)) {
                    LogUtils.info("ImportHandler",
                            () -> "Found invalid item"
                    );
                    if (!isOld(cursor)) {
                        reschedule = true;
                        LogUtils.info("ImportHandler",
                                () -> "Item is temporarily invalid -> work " +
                                        "will be rescheduled"
                        );
                        break;
                    } else {
                        /*
                         * Continue, we are trying not to keep forever the
                         * faulty items
                         */
                        LogUtils.info("ImportHandler",
                                () -> "Item is old -> skipped"
                        );
                        continue;
                    }
                }

                long dateAdded = cursor.getLong(
                        cursor.getColumnIndex(
                                MediaStore.Images.ImageColumns.DATE_ADDED));

                // A row selected only through date_added has dateModified at or below the cutoff
                // and is updated as a known item below, or imported as new when none matches.
                long dateModified = cursor.getLong(
                        cursor.getColumnIndex(
                                MediaStore.Files.FileColumns.DATE_MODIFIED));

                /*
                 * If we are importing new item we handle it
                 */
                if (dateModified > lastImportSec) {
                    // Items modified after they were added are treated as updated, not as new.
                    boolean isNewItem = dateAdded >= dateModified;
                    // For example, a row added at 100 s and modified at 100 s is new and can be
                    // refused by isIncluded. A row added at 100 s and edited at 150 s is a change
                    // and is always passed on. Only a true return, meaning the item was
                    // dispatched, counts toward oldestModTime.
                    if (importCursorItem(cursor, isNewItem)) {
                        LogUtils.info("ImportHandler",
                                () -> "Item properly handled, added or updated"
                        );
                        oldestModTime = Math.min(oldestModTime,
                                Math.max(dateAdded, dateModified));
                    }
                } else {
                    /*
                     * Otherwise the item is handled as an update of an existing one
                     */
                    updateExistingItem(cursor);
                }

                // Uses the later of the two stamps, since a row may have been selected through
                // either column.
                newestSeenTime = Math.max(newestSeenTime, Math.max(dateAdded, dateModified));
            }

            // If the very first row was a recent invalid one, newestSeenTime is still 0 and
            // nothing is saved, so the same rows are queried again on the next run.
            if (newestSeenTime > 0) {
                // When rescheduling, the cutoff is saved one second below the newest processed
                // time, so the strictly-greater query selects that second again. For example, rows
                // processed at 100 and 105 s followed by an invalid row at 105 s save 104 s, and
                // the invalid row is retried. The clamp to the current second stops a future-dated
                // row from pushing the cutoff past the clock.
                long newSyncTimeSecs = reschedule ? newestSeenTime - 1L : newestSeenTime;
                newSyncTimeSecs = Math.min(newSyncTimeSecs, System.currentTimeMillis() / 1000L);
                saveLastImportTime(newSyncTimeSecs * 1000L);
            }

            // The twelve hour limit is fixed here and is separate from getTroubleThreshold. For
            // example, an item handled in this run but stamped 50,000 s ago exceeds 43,200 s, so
            // the error is logged and the troubleshooting monitor is refreshed. Future stamps are
            // clamped to an age of 0.
            if (oldestModTime < Long.MAX_VALUE && oldestModTime > 0) {
                long timeSinceOldest = Math.max(System.currentTimeMillis() / 1000L - oldestModTime, 0L);
                long timeThreshold = TimeUnit.HOURS.toSeconds(12L);
                if (timeSinceOldest > timeThreshold) {
                    final long finalTimeThreshold = timeThreshold;
                    LogUtils.error("ImportHandler", () -> autoImportTroubleMessage(timeSinceOldest,
                            finalTimeThreshold));

                    TroubleshootingMonitor.getInstance().requestRefresh();
                }
            }

            // True only when the loop stopped at a recent invalid row.
            return reschedule;
        } finally {
            // Runs for every exit from the try block, including the early false return and any
            // exception thrown while importing.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * In milliseconds, because isOld compares it with the current time minus date_added converted
     * to milliseconds. Subclasses may raise it.
     */
    protected long getTroubleThreshold() {
        return TimeUnit.MINUTES.toMillis(1L);
    }

    /**
     * Reads the millisecond timestamp that saveLastImportTime stored under this collection's URI
     * string.
     */
    private long getLastImportTime() {
        return this.controller.getSourceList().getLastModified(getContentUri().toString());
    }

    /**
     * Decides whether the current row may be created as a new item. importCursorItem also uses the
     * answer as the new-items flag for changed rows.
     */
    protected abstract boolean isIncluded(Cursor cursor);

    private String invalidItemMessage(final String path) {
        return "Item \"" + maskPath(path) + "\" not valid";
    }

    /**
     * A row is invalid when its size is zero or its DATA path is null. Subclasses may override
     * this to accept every row.
     */
    protected boolean isInvalidItem(Cursor cursor) {
        long size = cursor.getLong(
                cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
        String path = cursor.getString(
                cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        if (size == 0 || path == null) {
            LogUtils.debug("ImportHandler",
                    () -> invalidItemMessage(path)
            );

            return true;
        }
        return false;
    }

    private String maskPath(final String path) {
        String result;
        try {
            int position = path.lastIndexOf(File.separatorChar);
            String fileName = path.substring(position);
            result = "***" + fileName;
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }

    protected abstract String[] getProjection();

    protected abstract Uri getContentUri();

    protected abstract int getPluginId();

    /**
     * With the one minute default, a row added 90 s ago is old (90,000 > 60,000 ms) and call()
     * skips it. A row added 30 s ago is not old, so call() stops and reschedules.
     */
    private boolean isOld(Cursor cursor) {
        long dateAdded = cursor.getLong(
                cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED))
                * 1000L;

        return System.currentTimeMillis() - dateAdded > getTroubleThreshold();
    }

    /**
     * New items are disallowed, so only records already in the active table can change. A row that
     * matches no record is imported as a new item instead.
     */
    private void updateExistingItem(Cursor cursor) {
        LocalItemHandler itemHandler =
                new LocalItemHandler(getMediaSource(), this.context);
        itemHandler.setNewItemsAllowed(false);

        // From Q on, the existing record is found by the item's parent folder name and size
        // instead of a file path. The tuple retrieval then returns that record whatever file or
        // table it is given, and clearDirtyContent is passed where importCursorItem passes the
        // default transformer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            // Appending the row id to the collection URI gives the item's own content URI; for
            // example, id 42 yields the collection URI followed by /42.
            Uri mediaItemUri = Uri.withAppendedPath(getContentUri(), String.valueOf(id));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
            String nativeFolderName = Controller.getInstance().getPlatform().getParentFolderName(mediaItemUri);
            StorageRecord tuple = findExistingItem(getMediaSource().getActiveTable(),
                    nativeFolderName, size);
            // When no record has this folder and size, the row is imported as a new item, which
            // isIncluded may still refuse.
            if (tuple == null) {
                importCursorItem(cursor, true);
                return;
            }
            itemHandler.setLocalItemTupleRetrieval((file, table) -> passThroughItem(tuple, file, table));
            // The Single's value is ignored and its errors are only logged, so this method and
            // call() do not learn whether the update succeeded.
            itemHandler.importUri(mediaItemUri,
                    LocalItemHandler.OperationType.Auto,
                    TeltaDorHandler::clearDirtyContent
            )
                    .subscribe(
                            RxUtils.ignoringConsumer(),
                            RxUtils.LOG_ERROR
                    );
        } else {
            String mediaItemPath =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            // A null path, or a path whose file no longer exists, ends the method with no import
            // and no log.
            if (mediaItemPath == null) {
                return;
            }

            final File mediaItemFile = new File(mediaItemPath);
            if (mediaItemFile.exists()) {
                /*
                 * Try to look for existing item by the old name. If such exists we will
                 * notify the server that it has been updated. Otherwise treat it as an
                 * item that has to be included.
                 */
                File existingAnalog = findExistingFile(getMediaSource().getActiveTable(),
                        mediaItemFile);
                if (existingAnalog == null) {
                    importCursorItem(cursor, true);
                    return;
                }
                // The old file's record is looked up in the active table and returned for the new
                // file, so the import updates that record.
                itemHandler.setLocalItemTupleRetrieval((file, table) -> TeltaDorHandler.lookupFileTuple(existingAnalog, file, table));
                itemHandler.importFile(mediaItemFile,
                        LocalItemHandler.OperationType.Auto,
                        LocalItemHandler.getDefaultTransformer()
                )
                        .subscribe(RxUtils.ignoringConsumer(), RxUtils.LOG_ERROR);
            }
        }
    }

    /**
     * Ignores the item and the table and always returns the record captured by the caller.
     */
    private static StorageRecord passThroughItem(StorageRecord tuple, LocalItem item, Table table) {
        return tuple;
    }

    /**
     * Zeroes the record's dirty_content field and returns Unit.INSTANCE, the Kotlin result the
     * item handler's callback expects.
     */
    private static Unit clearDirtyContent(StorageRecord item) {
        item.setLongField(item.getFieldIndex("dirty_content"), 0L);
        return Unit.INSTANCE;
    }

    /**
     * Ignores mediaItem; the record is found from the old file path alone.
     */
    private static StorageRecord lookupFileTuple(File oldFileNameAnalog,
                                                 LocalItem mediaItem, Table activeTable) {
        LocalFileItem oldStyleFileItem = new LocalFileItem(oldFileNameAnalog);
        return oldStyleFileItem.lookupTuple(activeTable);
    }

    // Doubles single quotes so the value can be embedded in a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // For example, O'Brien becomes O''Brien. A null value stays null and is then concatenated
        // as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Selects rows whose native_folder_name equals the given value and whose size matches exactly.
     * Returns the first matching row, or null when none match or the query throws; the exception
     * is logged.
     */
    private StorageRecord findExistingItem(Table table, String uri, Long size) {
        StorageRecord result = null;
        String selection = "native_folder_name" + " = '" + escapeSqlLiteral(uri) + "'"
                + " AND " + "size" + " = " + size;
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.queryRows(null,
                    null, selection, null,
                    null, null, null,
                    null, null, true);

            if (cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();
                result = item;
            }
        } catch (Exception e) {
            LogUtils.error("ImportHandler",
                    TeltaDorHandler::oldUriFailMessage, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private static String oldUriFailMessage() {
        return "Failed to infer old uri";
    }

    /**
     * Matches records whose item_path contains the new file's parent directory anywhere and whose
     * size equals the file's current length. For example, a 2,048-byte /DCIM/new.jpg matches a
     * 2,048-byte record for /DCIM/old.jpg once old.jpg is gone. Returns null when nothing
     * qualifies or the query fails.
     */
    private File findExistingFile(Table table, File fileName) {
        File oldFileNameAnalog = null;
        String selection = "item_path" + " LIKE '%" + escapeSqlLiteral(fileName.getParent()) + "%'"
                + " AND " + "size" + " = " + fileName.length();
        RecordCursor cursor = null;
        try {
            table.open();
            cursor = table.queryRows(
                    new String[]{
                            "item_path"
                    }, null,
                    selection, null,
                    null, null, null,
                    null, null, true
            );

            // The first recorded file that no longer exists is taken as the old name
            while (cursor.hasMoreElements()) {
                StorageRecord item = cursor.nextElement();
                // Records without a local path are passed over.
                String someFileName = MediaMetadataUtils.getItemLocalPath(item);
                if (someFileName != null) {
                    File someFile = new File(someFileName);
                    if (!someFile.exists()) {
                        oldFileNameAnalog = someFile;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.error("ImportHandler",
                    TeltaDorHandler::oldFileNameFailMessage, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return oldFileNameAnalog;
    }

    private static String oldFileNameFailMessage() {
        return "Failed to infer old file name";
    }

    /**
     * Returns true once the item has been handed to the item handler, not when the import
     * finishes. Returns false when a new row is refused or, below Q, when its path is null or its
     * file is missing.
     */
    private boolean importCursorItem(Cursor cursor, boolean isNewItem) {
        LogUtils.info("ImportHandler",
                () -> handlingNewItemMessage(isNewItem)
        );

        // For a changed row this check only sets whether the handler may create a record. A
        // changed row that isIncluded rejects can therefore update an existing record but not add
        // one.
        boolean allowNewItems = isIncluded(cursor);
        if (isNewItem && !allowNewItems) {
            LogUtils.info("ImportHandler",
                    () -> skippingNewItemMessage()
            );

            return false;
        }

        AbstractMediaSource mediaSource = this.getMediaSource();
        LocalItemHandler itemHandler =
                new LocalItemHandler(mediaSource, this.context);
        itemHandler.setNewItemsAllowed(allowNewItems);

        // Import file into the mediaSource
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the row is addressed by a content URI built from _ID, and the DATA path
            // is not read.
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            Uri mediaItemUri = Uri.withAppendedPath(getContentUri(), String.valueOf(id));
            LogUtils.info("ImportHandler",
                    () -> handlingLocalItemMessage(mediaItemUri)
            );
            itemHandler.importUri(mediaItemUri,
                    LocalItemHandler.OperationType.Auto,
                    LocalItemHandler.getDefaultTransformer()
            )
                    .subscribe(
                            RxUtils.ignoringConsumer(),
                            RxUtils.LOG_ERROR
                    );
        } else {
            // Below Q, the row is imported from its file path, which must be non-null and point to
            // an existing file.
            String mediaItemPath =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));

            if (mediaItemPath == null) {
                LogUtils.error("ImportHandler",
                        () -> pathNullMessage()
                );

                return false;
            }
            final File mediaItemFile = new File(mediaItemPath);
            if (!mediaItemFile.exists()) {
                // It is an error only if we did manage to get the filename but it
                // referred to a file that does not exist.
                LogUtils.error("ImportHandler",
                        () -> newItemMissingMessage(mediaItemPath)
                );

                return false;
            }

            LogUtils.info("ImportHandler",
                    () -> handlingLocalFileMessage(mediaItemPath)
            );

            itemHandler.importFile(mediaItemFile,
                    LocalItemHandler.OperationType.Auto,
                    LocalItemHandler.getDefaultTransformer()
            )
                    .subscribe(
                            RxUtils.ignoringConsumer(),
                            RxUtils.LOG_ERROR
                    );
        }

        return true;
    }

    private String handlingNewItemMessage(boolean isNewItem) {
        return "Handling local item. isNewItem=" + isNewItem +
                ".plugin id=" + getPluginId();
    }

    private static String skippingNewItemMessage() {
        return "Skipping new local item";
    }

    private static String pathNullMessage() {
        return "Error handling new local item: path is null";
    }

    private static String newItemMissingMessage(String mediaItemPath) {
        return "Error handling new local item: " + mediaItemPath + " does not exists";
    }

    private static String handlingLocalFileMessage(final String mediaItemPath) {
        return "Handling local item " + mediaItemPath;
    }

    private static String handlingLocalItemMessage(final Uri mediaItemUri) {
        return "Handling local item " + mediaItemUri;
    }

    /**
     * Looks the source up again by plugin id on each call; the cast throws if the connector's
     * source for that id is not an AbstractMediaSource.
     */
    private AbstractMediaSource getMediaSource() {
        return (AbstractMediaSource) this.controller.getConnector().getSyncSource(this.getPluginId());
    }

    /**
     * Stored in milliseconds. call() passes seconds times 1000, so 1,700,000,104 s is saved as
     * 1,700,000,104,000 ms.
     */
    private void saveLastImportTime(long timestamp) {
        this.controller.getSourceList().saveTimestamp(getContentUri().toString(), timestamp);
    }

    private static String autoImportTroubleMessage(long timeSinceOldest, long finalTimeThreshold) {
        return "Detected new auto import trouble (elapsedTime=" + timeSinceOldest +
                ", threshold=" + finalTimeThreshold + ")";
    }
}
