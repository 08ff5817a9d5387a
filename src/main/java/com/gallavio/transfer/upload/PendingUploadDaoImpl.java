/*
 * Maps PendingUpload objects to and from the PendingUpload SQLite table through Room, implementing
 * the UploadRepository operations. Writes go through three adapters built once in the constructor
 * (insert-or-replace, delete by item_id and refreshable_id, update-or-replace) and five shared
 * statements that either reset one flag column on all rows or empty the table; each write runs in
 * its own transaction. Reads acquire a pooled RoomSQLiteQuery, read the cursor by column name into
 * new PendingUpload objects and release the query afterwards. The observe methods instead keep
 * their query for the life of a Room Flowable that re-runs it whenever the table changes. Booleans
 * are stored as 1 and 0 and read back as non-zero.
 */
package com.gallavio.transfer.upload;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Flowable;

public final class PendingUploadDaoImpl extends UploadRepository {
    /**
     * Room database that every adapter, shared statement and query in this class runs against, and
     * that opens and ends the transactions around each write.
     */
    private final RoomDatabase database;

    /**
     * Writes all thirteen columns with INSERT OR REPLACE, so a row that clashes on a unique
     * constraint is replaced instead of failing; removeUpload and removeUploads use it.
     */
    private final EntityInsertionAdapter<PendingUpload> insertionAdapter;

    /**
     * Deletes by item_id and refreshable_id only; every other field of the passed object is
     * ignored. addUpload and addUploads use it.
     */
    private final EntityDeletionOrUpdateAdapter<PendingUpload> deletionAdapter;

    /**
     * Rewrites every column of the row found by the object's own item_id and refreshable_id;
     * updateUpload uses it.
     */
    private final EntityDeletionOrUpdateAdapter<PendingUpload> updateAdapter;

    /**
     * Resets is_failed for deleteCompleted. Each shared statement is compiled once and handed out
     * through acquire and release, so a caller must release what it acquires, even when execution
     * throws.
     */
    private final SharedSQLiteStatement clearFailedStatement;

    /**
     * Resets is_server_full for deleteInvalid.
     */
    private final SharedSQLiteStatement clearServerFullStatement;

    /**
     * Resets is_mandatory_email_not_set for deleteFailed.
     */
    private final SharedSQLiteStatement clearMandatoryEmailStatement;

    /**
     * Resets is_terms_and_condition_not_accepted for deleteNewUploads.
     */
    private final SharedSQLiteStatement clearTermsStatement;

    /**
     * Removes every row for deleteAll.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    public PendingUploadDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<PendingUpload>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingUpload upload) {
                // Placeholders are 1-based and follow the column list in createQuery. Changing
                // either one without the other shifts values into the wrong columns.
                statement.bindLong(1, upload.getItemId());
                statement.bindLong(2, upload.getRefreshableId());
                statement.bindLong(3, upload.getDate());
                // A null media type is stored as SQL NULL. The readers below map NULL back to
                // null.
                if (upload.getMediaType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, upload.getMediaType());
                }
                // Booleans become 1 or 0. The readers treat any non-zero value as true.
                statement.bindLong(5, upload.isManual() ? 1 : 0);
                statement.bindLong(6, upload.isForced() ? 1 : 0);
                statement.bindLong(7, upload.isLargeItem() ? 1 : 0);
                statement.bindLong(8, upload.isLowPriority() ? 1 : 0);
                statement.bindLong(9, upload.isFailed() ? 1 : 0);
                statement.bindLong(10, upload.isServerFull() ? 1 : 0);
                statement.bindLong(11, upload.isPauseForced() ? 1 : 0);
                statement.bindLong(12, upload.isMandatoryEmailNotSet() ? 1 : 0);
                statement.bindLong(13, upload.isTermsNotAccepted() ? 1 : 0);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `PendingUpload` (`item_id`,`refreshable_id`,`date`,`media_type`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_server_full`,`is_pause_forced`,`is_mandatory_email_not_set`,`is_terms_and_condition_not_accepted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<PendingUpload>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingUpload upload) {
                // The binding order must match the WHERE clause: item_id first, refreshable_id
                // second.
                statement.bindLong(1, upload.getItemId());
                statement.bindLong(2, upload.getRefreshableId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `PendingUpload` WHERE `item_id` = ? AND `refreshable_id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PendingUpload>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingUpload upload) {
                statement.bindLong(1, upload.getItemId());
                statement.bindLong(2, upload.getRefreshableId());
                statement.bindLong(3, upload.getDate());
                if (upload.getMediaType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, upload.getMediaType());
                }
                statement.bindLong(5, upload.isManual() ? 1 : 0);
                statement.bindLong(6, upload.isForced() ? 1 : 0);
                statement.bindLong(7, upload.isLargeItem() ? 1 : 0);
                statement.bindLong(8, upload.isLowPriority() ? 1 : 0);
                statement.bindLong(9, upload.isFailed() ? 1 : 0);
                statement.bindLong(10, upload.isServerFull() ? 1 : 0);
                statement.bindLong(11, upload.isPauseForced() ? 1 : 0);
                statement.bindLong(12, upload.isMandatoryEmailNotSet() ? 1 : 0);
                statement.bindLong(13, upload.isTermsNotAccepted() ? 1 : 0);
                // Arguments 14 and 15 fill the WHERE clause from the same object as arguments 1
                // and 2, so this adapter can never change a row's item_id or refreshable_id. An
                // object whose key has no row updates nothing.
                statement.bindLong(14, upload.getItemId());
                statement.bindLong(15, upload.getRefreshableId());
            }

            @Override
            public String createQuery() {
                // OR REPLACE means that if the new values clash with another row's unique
                // constraint, SQLite deletes that other row rather than aborting the update.
                return "UPDATE OR REPLACE `PendingUpload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_server_full` = ?,`is_pause_forced` = ?,`is_mandatory_email_not_set` = ?,`is_terms_and_condition_not_accepted` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
            }
        };
        this.clearFailedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The WHERE clause limits the write to rows that are currently flagged, so rows
                // already at 0 are not touched.
                return "UPDATE PendingUpload SET is_failed = 0 WHERE is_failed = 1";
            }
        };
        this.clearServerFullStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE PendingUpload SET is_server_full = 0 WHERE is_server_full = 1";
            }
        };
        this.clearMandatoryEmailStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE PendingUpload SET is_mandatory_email_not_set = 0 WHERE is_mandatory_email_not_set = 1";
            }
        };
        this.clearTermsStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE PendingUpload SET is_terms_and_condition_not_accepted = 0 WHERE is_terms_and_condition_not_accepted = 1";
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM PendingUpload";
            }
        };
    }

    /**
     * Returns an empty list because no type converters are needed: every field maps straight to an
     * INTEGER or TEXT column.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void updateUpload(PendingUpload upload) {
        // Room guard against calling this blocking method from inside a suspending transaction.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Runs the UPDATE for this one object. If no row has its item_id and refreshable_id,
            // nothing changes and no error is raised.
            updateAdapter.handle(upload);
            // Marking success before endTransaction makes it commit. If handle throws, this line
            // is skipped and endTransaction rolls back.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void addUpload(PendingUpload upload) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Runs the deletion adapter, which removes the row keyed by the object's item_id and
            // refreshable_id. A missing row is not an error.
            deletionAdapter.handle(upload);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in finally after the
        // transaction ends, so it goes back to the shared slot whether or not the delete succeeds.
        SupportSQLiteStatement statement = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteAllStatement.release(statement);
        }
    }

    @Override
    public void addUploads(Iterable<PendingUpload> uploads) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Deletes each upload in turn inside one transaction, so either all the deletes commit
            // or, on an exception, none of them do.
            deletionAdapter.handleMultiple(uploads);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public PendingUpload findUpload(long itemId, int refreshableId) {
        // The 2 is the number of bind arguments the pooled query must hold.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM PendingUpload WHERE item_id = ? AND refreshable_id = ?", 2);
        query.bindLong(1, itemId);
        // refreshableId is an int, widened to long for binding.
        query.bindLong(2, refreshableId);
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        PendingUpload upload;
        try {
            // Columns are looked up by name, so the column order of SELECT * does not matter. A
            // missing column makes the lookup throw before any row is read.
            int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
            int refreshableIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "refreshable_id");
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int mediaTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            int manualIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_manual");
            int forcedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_forced");
            int largeItemIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_large_item");
            int lowPriorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_low_priority");
            int failedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_failed");
            int serverFullIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_server_full");
            int pauseForcedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_pause_forced");
            int mandatoryEmailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_mandatory_email_not_set");
            int termsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_terms_and_condition_not_accepted");
            // Only the first row is read. With no matching row the method returns null rather than
            // throwing.
            if (cursor.moveToFirst()) {
                upload = new PendingUpload();
                upload.setItemId(cursor.getLong(itemIdIndex));
                upload.setRefreshableId(cursor.getInt(refreshableIdIndex));
                upload.setDate(cursor.getLong(dateIndex));
                upload.setMediaType(cursor.isNull(mediaTypeIndex) ? null : cursor.getString(mediaTypeIndex));
                upload.setManual(cursor.getInt(manualIndex) != 0);
                upload.setForced(cursor.getInt(forcedIndex) != 0);
                upload.setLargeItem(cursor.getInt(largeItemIndex) != 0);
                upload.setLowPriority(cursor.getInt(lowPriorityIndex) != 0);
                upload.setFailed(cursor.getInt(failedIndex) != 0);
                upload.setServerFull(cursor.getInt(serverFullIndex) != 0);
                upload.setPauseForced(cursor.getInt(pauseForcedIndex) != 0);
                upload.setMandatoryEmailNotSet(cursor.getInt(mandatoryEmailIndex) != 0);
                upload.setTermsNotAccepted(cursor.getInt(termsIndex) != 0);
            } else {
                upload = null;
            }
        } finally {
            // Closing the cursor and releasing the pooled query in finally keeps both from leaking
            // when a column lookup throws.
            cursor.close();
            query.release();
        }
        return upload;
    }

    @Override
    protected Flowable<List<PendingUpload>> observeUploads() {
        // Acquired once here and reused by every re-run of the callable below. It is therefore
        // released in finalize, not after each call.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM PendingUpload", 0);
        // RxRoom re-runs the callable each time a write invalidates the PendingUpload table,
        // emitting a fresh list every time.
        return RxRoom.createFlowable(database, new String[]{"PendingUpload"}, new Callable<List<PendingUpload>>() {
            @Override
            public List<PendingUpload> call() throws Exception {
                Cursor cursor = DBUtil.query(database, query, false, null);
                List<PendingUpload> uploads;
                try {
                    int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
                    int refreshableIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "refreshable_id");
                    int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
                    int mediaTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
                    int manualIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_manual");
                    int forcedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_forced");
                    int largeItemIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_large_item");
                    int lowPriorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_low_priority");
                    int failedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_failed");
                    int serverFullIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_server_full");
                    int pauseForcedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_pause_forced");
                    int mandatoryEmailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_mandatory_email_not_set");
                    int termsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_terms_and_condition_not_accepted");
                    // Sizes the list to the row count up front. An empty table yields an empty
                    // list, not null.
                    uploads = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        PendingUpload upload = new PendingUpload();
                        upload.setItemId(cursor.getLong(itemIdIndex));
                        upload.setRefreshableId(cursor.getInt(refreshableIdIndex));
                        upload.setDate(cursor.getLong(dateIndex));
                        upload.setMediaType(cursor.isNull(mediaTypeIndex) ? null : cursor.getString(mediaTypeIndex));
                        upload.setManual(cursor.getInt(manualIndex) != 0);
                        upload.setForced(cursor.getInt(forcedIndex) != 0);
                        upload.setLargeItem(cursor.getInt(largeItemIndex) != 0);
                        upload.setLowPriority(cursor.getInt(lowPriorityIndex) != 0);
                        upload.setFailed(cursor.getInt(failedIndex) != 0);
                        upload.setServerFull(cursor.getInt(serverFullIndex) != 0);
                        upload.setPauseForced(cursor.getInt(pauseForcedIndex) != 0);
                        upload.setMandatoryEmailNotSet(cursor.getInt(mandatoryEmailIndex) != 0);
                        upload.setTermsNotAccepted(cursor.getInt(termsIndex) != 0);
                        uploads.add(upload);
                    }
                } finally {
                    cursor.close();
                }
                return uploads;
            }

            @Override
            protected void finalize() {
                // Releases the shared query only when the callable itself is garbage-collected,
                // which happens once the Flowable no longer holds it.
                query.release();
            }
        });
    }

    @Override
    public Flowable<Integer> observeCount() {
        // Counts every row, with no filter.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingUpload", 0);
        return RxRoom.createFlowable(database, new String[]{"PendingUpload"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer count = null;
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    // COUNT(*) yields a single non-null row, so count is normally set. The null
                    // branch only covers an empty cursor.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        count = cursor.getInt(0);
                    }
                    return count;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public Flowable<Integer> observeCountByStatus(int refreshableId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingUpload where refreshable_id =?", 1);
        // The id is bound once, so every re-run counts rows for this same refreshable_id.
        query.bindLong(1, refreshableId);
        return RxRoom.createFlowable(database, new String[]{"PendingUpload"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer count = null;
                Cursor cursor = DBUtil.query(database, query, false, null);
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        count = cursor.getInt(0);
                    }
                    return count;
                } finally {
                    cursor.close();
                }
            }

            @Override
            protected void finalize() {
                query.release();
            }
        });
    }

    @Override
    public Integer countNewUploads() {
        // Counts the rows that have is_failed set. deleteCompleted is the method that resets this
        // flag.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingUpload WHERE is_failed = 1", 0);
        database.assertNotSuspendingTransaction();
        Integer count = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Integer countFailedUploads() {
        // Counts the rows that have is_mandatory_email_not_set set. deleteFailed resets this flag.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingUpload WHERE is_mandatory_email_not_set = 1", 0);
        database.assertNotSuspendingTransaction();
        Integer count = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    // Picks the highest-priority upload that is not blocked, filtered by the given forced and large-item flags
    @Override
    public PendingUpload createUpload(Boolean[] forcedValues, Boolean[] largeItemValues) {
        // The SQL is built at run time because each IN list needs one placeholder per array
        // element. Example: forcedValues {true, false} and largeItemValues {false} give is_forced
        // IN(?,?) and is_large_item IN(?), with three arguments bound as 1, 0 and 0.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT * FROM PendingUpload WHERE is_failed = 0 AND is_mandatory_email_not_set = 0 AND is_terms_and_condition_not_accepted = 0 AND is_forced IN(");
        int forcedCount = forcedValues.length;
        StringUtil.appendPlaceholders(builder, forcedCount);
        builder.append(") AND is_large_item IN(");
        int largeItemCount = largeItemValues.length;
        StringUtil.appendPlaceholders(builder, largeItemCount);
        // Ranking works like this. Rows with is_pause_forced come first, then manual rows, then
        // rows that are not low priority. Next comes media type in the order picture, video,
        // audio, file, and the newest date breaks any remaining tie. A media_type outside those
        // four makes the CASE NULL, which SQLite sorts before 0 in ascending order. LIMIT 1 keeps
        // only the top row.
        builder.append(")ORDER BY is_pause_forced DESC, is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), forcedCount + largeItemCount);
        int argIndex = 1;
        for (Boolean forced : forcedValues) {
            // A null element is bound as SQL NULL. Because is_forced IN(NULL) matches no row, such
            // an element adds nothing to the filter.
            Integer value = forced == null ? null : (forced ? 1 : 0);
            if (value == null) {
                query.bindNull(argIndex);
            } else {
                query.bindLong(argIndex, value);
            }
            argIndex++;
        }
        // The large-item arguments start right after the forced ones. The loop above already
        // leaves argIndex at this value.
        argIndex = forcedCount + 1;
        for (Boolean largeItem : largeItemValues) {
            Integer value = largeItem == null ? null : (largeItem ? 1 : 0);
            if (value == null) {
                query.bindNull(argIndex);
            } else {
                query.bindLong(argIndex, value);
            }
            argIndex++;
        }
        database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(database, query, false, null);
        PendingUpload upload;
        try {
            int itemIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "item_id");
            int refreshableIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "refreshable_id");
            int dateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "date");
            int mediaTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "media_type");
            int manualIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_manual");
            int forcedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_forced");
            int largeItemIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_large_item");
            int lowPriorityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_low_priority");
            int failedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_failed");
            int serverFullIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_server_full");
            int pauseForcedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_pause_forced");
            int mandatoryEmailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_mandatory_email_not_set");
            int termsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "is_terms_and_condition_not_accepted");
            // With no qualifying row the method returns null. This includes the case where either
            // array is empty, because its IN() then matches nothing.
            if (cursor.moveToFirst()) {
                upload = new PendingUpload();
                upload.setItemId(cursor.getLong(itemIdIndex));
                upload.setRefreshableId(cursor.getInt(refreshableIdIndex));
                upload.setDate(cursor.getLong(dateIndex));
                upload.setMediaType(cursor.isNull(mediaTypeIndex) ? null : cursor.getString(mediaTypeIndex));
                upload.setManual(cursor.getInt(manualIndex) != 0);
                upload.setForced(cursor.getInt(forcedIndex) != 0);
                upload.setLargeItem(cursor.getInt(largeItemIndex) != 0);
                upload.setLowPriority(cursor.getInt(lowPriorityIndex) != 0);
                upload.setFailed(cursor.getInt(failedIndex) != 0);
                upload.setServerFull(cursor.getInt(serverFullIndex) != 0);
                upload.setPauseForced(cursor.getInt(pauseForcedIndex) != 0);
                upload.setMandatoryEmailNotSet(cursor.getInt(mandatoryEmailIndex) != 0);
                upload.setTermsNotAccepted(cursor.getInt(termsIndex) != 0);
            } else {
                upload = null;
            }
        } finally {
            cursor.close();
            query.release();
        }
        return upload;
    }

    @Override
    public Integer countPausedUploads() {
        // Counts the rows that have is_server_full set. deleteInvalid resets this flag.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingUpload WHERE is_server_full = 1", 0);
        database.assertNotSuspendingTransaction();
        Integer count = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public Integer countCompletedUploads() {
        // Counts the rows that have is_terms_and_condition_not_accepted set. deleteNewUploads
        // resets this flag.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM PendingUpload WHERE is_terms_and_condition_not_accepted = 1", 0);
        database.assertNotSuspendingTransaction();
        Integer count = null;
        Cursor cursor = DBUtil.query(database, query, false, null);
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                count = cursor.getInt(0);
            }
            return count;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void removeUpload(PendingUpload upload) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Runs INSERT OR REPLACE: a new upload is added, or an existing row with a clashing
            // key is replaced in full.
            insertionAdapter.insert(upload);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void removeUploads(Iterable<PendingUpload> uploads) {
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // All uploads are inserted in one transaction, so a failure part way through also
            // rolls back the earlier inserts.
            insertionAdapter.insert(uploads);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public void deleteCompleted() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearFailedStatement.acquire();
        database.beginTransaction();
        try {
            // Resets is_failed to 0 on every flagged row. The rows themselves stay in the table.
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearFailedStatement.release(statement);
        }
    }

    @Override
    public void deleteFailed() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearMandatoryEmailStatement.acquire();
        database.beginTransaction();
        try {
            // Resets is_mandatory_email_not_set on every flagged row. No rows are removed.
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearMandatoryEmailStatement.release(statement);
        }
    }

    @Override
    public void deleteInvalid() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearServerFullStatement.acquire();
        database.beginTransaction();
        try {
            // Resets is_server_full on every flagged row. No rows are removed.
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearServerFullStatement.release(statement);
        }
    }

    @Override
    public void deleteNewUploads() {
        database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = clearTermsStatement.acquire();
        database.beginTransaction();
        try {
            // Resets is_terms_and_condition_not_accepted on every flagged row. No rows are
            // removed.
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            clearTermsStatement.release(statement);
        }
    }
}
