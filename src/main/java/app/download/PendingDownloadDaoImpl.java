/*
 * Implements the pending-download store on a Room table named PendingDownload whose twelve columns
 * map one-to-one onto PendingDownload fields. Writes go through prepared adapters and shared
 * statements, each inside its own transaction; reads bind arguments into a pooled RoomSQLiteQuery,
 * build PendingDownload objects column by column, and close the cursor and release the query in
 * finally. Rows are matched by item_id plus refreshable_id. queryAllObservable wraps the
 * full-table read in an RxRoom Flowable, and findNext builds its SQL at call time because its IN
 * lists vary in length.
 */
package app.download;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PendingDownloadDaoImpl extends PendingDownloadDao {
    // Each blocking method calls assertNotSuspendingTransaction on it first, so Room throws
    // instead of letting these calls run inside a coroutine transaction.
    private final RoomDatabase database;

    // The insert uses OR REPLACE, so a row that clashes with an existing one replaces it instead
    // of raising an error.
    private final EntityInsertionAdapter<PendingDownload> insertionAdapter;

    // Deletes match only on item_id and refreshable_id, so the other fields of the object passed
    // in play no part.
    private final EntityDeletionOrUpdateAdapter<PendingDownload> deletionAdapter;

    // Rewrites all twelve columns of the row whose key matches the object's own key.
    private final EntityDeletionOrUpdateAdapter<PendingDownload> updateAdapter;

    // Each SharedSQLiteStatement hands out one compiled statement through acquire, and callers
    // must release it after use so later calls can reuse it.
    private final SharedSQLiteStatement resetFailedStatement;

    private final SharedSQLiteStatement resetDeviceFullStatement;

    private final SharedSQLiteStatement deleteAllStatement;

    // No SQL runs here; each adapter and statement only supplies its text through createQuery and
    // its bindings through bind.
    public PendingDownloadDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<PendingDownload>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingDownload entity) {
                // Bind indexes 1 to 12 follow the column list in createQuery, so adding or
                // reordering a column means changing both together.
                statement.bindLong(1, entity.getItemId());
                statement.bindLong(2, entity.getRefreshableId());
                statement.bindLong(3, entity.getDate());
                // A null string binds SQL NULL, and every read path turns NULL back into null.
                if (entity.getMediaType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getMediaType());
                }
                if (entity.getForcedDirectory() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getForcedDirectory());
                }
                // Booleans are stored as 1 or 0; the readers treat any nonzero value as true.
                final int _tmp = entity.isManual() ? 1 : 0;
                statement.bindLong(6, _tmp);
                final int _tmp_1 = entity.isForced() ? 1 : 0;
                statement.bindLong(7, _tmp_1);
                final int _tmp_2 = entity.isLargeItem() ? 1 : 0;
                statement.bindLong(8, _tmp_2);
                final int _tmp_3 = entity.isLowPriority() ? 1 : 0;
                statement.bindLong(9, _tmp_3);
                final int _tmp_4 = entity.isFailed() ? 1 : 0;
                statement.bindLong(10, _tmp_4);
                final int _tmp_5 = entity.isDeviceFull() ? 1 : 0;
                statement.bindLong(11, _tmp_5);
                final int _tmp_6 = entity.isPauseForced() ? 1 : 0;
                statement.bindLong(12, _tmp_6);
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `PendingDownload` (`item_id`,`refreshable_id`,`date`,`media_type`,`forced_directory`,`is_manual`,`is_forced`,`is_large_item`,`is_low_priority`,`is_failed`,`is_device_full`,`is_pause_forced`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<PendingDownload>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingDownload entity) {
                // Only the two key values are bound, matching the two placeholders in the WHERE
                // clause.
                statement.bindLong(1, entity.getItemId());
                statement.bindLong(2, entity.getRefreshableId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `PendingDownload` WHERE `item_id` = ? AND `refreshable_id` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PendingDownload>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, PendingDownload entity) {
                // Indexes 1 to 12 fill the SET list in column order, and 13 and 14 fill the WHERE
                // key.
                statement.bindLong(1, entity.getItemId());
                statement.bindLong(2, entity.getRefreshableId());
                statement.bindLong(3, entity.getDate());
                if (entity.getMediaType() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, entity.getMediaType());
                }
                if (entity.getForcedDirectory() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.getForcedDirectory());
                }
                final int _tmp = entity.isManual() ? 1 : 0;
                statement.bindLong(6, _tmp);
                final int _tmp_1 = entity.isForced() ? 1 : 0;
                statement.bindLong(7, _tmp_1);
                final int _tmp_2 = entity.isLargeItem() ? 1 : 0;
                statement.bindLong(8, _tmp_2);
                final int _tmp_3 = entity.isLowPriority() ? 1 : 0;
                statement.bindLong(9, _tmp_3);
                final int _tmp_4 = entity.isFailed() ? 1 : 0;
                statement.bindLong(10, _tmp_4);
                final int _tmp_5 = entity.isDeviceFull() ? 1 : 0;
                statement.bindLong(11, _tmp_5);
                final int _tmp_6 = entity.isPauseForced() ? 1 : 0;
                statement.bindLong(12, _tmp_6);
                // The WHERE key comes from the same getters as the SET key, so update never moves
                // a row to a different key; that takes a delete followed by an insert.
                statement.bindLong(13, entity.getItemId());
                statement.bindLong(14, entity.getRefreshableId());
            }

            @Override
            public String createQuery() {
                return "UPDATE OR REPLACE `PendingDownload` SET `item_id` = ?,`refreshable_id` = ?,`date` = ?,`media_type` = ?,`forced_directory` = ?,`is_manual` = ?,`is_forced` = ?,`is_large_item` = ?,`is_low_priority` = ?,`is_failed` = ?,`is_device_full` = ?,`is_pause_forced` = ? WHERE `item_id` = ? AND `refreshable_id` = ?";
            }
        };
        this.resetFailedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Only rows still flagged are touched; the affected-row count is not passed back
                // to callers.
                final String _query = "UPDATE PendingDownload SET is_failed = 0 WHERE is_failed = 1";
                return _query;
            }
        };
        this.resetDeviceFullStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE PendingDownload SET is_device_full = 0 WHERE is_device_full = 1";
                return _query;
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every pending download row is removed.
                final String _query = "DELETE FROM PendingDownload";
                return _query;
            }
        };
    }

    // Always returns an empty immutable list.
    public static List<Class<?>> getEntityClasses() {
        return Collections.<Class<?>>emptyList();
    }

    @Override
    public void delete(final PendingDownload pendingDownload) {
        // Wraps the single delete in a transaction; if handle throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the change back.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // A key with no matching row deletes nothing and raises no error.
            this.deletionAdapter.handle(pendingDownload);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released after it ends, in finally,
        // so it goes back to the shared pool even when the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteAllStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void deleteMultiple(final Iterable<PendingDownload> pendingDownloads) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All deletes share one transaction, so a failure part way through leaves every row in
            // place.
            this.deletionAdapter.handleMultiple(pendingDownloads);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    // Returns the row stored under this key, or null when there is none.
    @Override
    public PendingDownload findByKey(final long itemId, final int refreshableId) {
        final String _sql = "SELECT * FROM PendingDownload WHERE item_id = ? AND refreshable_id = ?";
        // Takes a pooled query sized for two arguments; the finally block hands it back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, itemId);
        _argIndex = 2;
        _statement.bindLong(_argIndex, refreshableId);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name on each call, and a column missing from the
            // result throws IllegalArgumentException.
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
            final int _cursorIndexOfForcedDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "forced_directory");
            final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
            final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
            final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
            final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
            final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
            final int _cursorIndexOfIsDeviceFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_device_full");
            final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
            final PendingDownload _result;
            // Only the first row is read; an empty cursor yields null.
            if (_cursor.moveToFirst()) {
                _result = new PendingDownload();
                final long _tmpItemId;
                _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                _result.setItemId(_tmpItemId);
                final int _tmpRefreshableId;
                // refreshable_id is read as an int to match the field type, while item_id and date
                // are read as longs.
                _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
                _result.setRefreshableId(_tmpRefreshableId);
                final long _tmpDate;
                _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                _result.setDate(_tmpDate);
                final String _tmpMediaType;
                if (_cursor.isNull(_cursorIndexOfMediaType)) {
                    _tmpMediaType = null;
                } else {
                    _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
                }
                _result.setMediaType(_tmpMediaType);
                final String _tmpForcedDirectory;
                if (_cursor.isNull(_cursorIndexOfForcedDirectory)) {
                    _tmpForcedDirectory = null;
                } else {
                    _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
                }
                _result.setForcedDirectory(_tmpForcedDirectory);
                final boolean _tmpIsManual;
                final int _tmp;
                // Any nonzero stored value becomes true, so a value such as 2 still reads as set.
                _tmp = _cursor.getInt(_cursorIndexOfIsManual);
                _tmpIsManual = _tmp != 0;
                _result.setManual(_tmpIsManual);
                final boolean _tmpIsForced;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsForced);
                _tmpIsForced = _tmp_1 != 0;
                _result.setForced(_tmpIsForced);
                final boolean _tmpIsLargeItem;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsLargeItem);
                _tmpIsLargeItem = _tmp_2 != 0;
                _result.setLargeItem(_tmpIsLargeItem);
                final boolean _tmpIsLowPriority;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsLowPriority);
                _tmpIsLowPriority = _tmp_3 != 0;
                _result.setLowPriority(_tmpIsLowPriority);
                final boolean _tmpIsFailed;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsFailed);
                _tmpIsFailed = _tmp_4 != 0;
                _result.setFailed(_tmpIsFailed);
                final boolean _tmpIsDeviceFull;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeviceFull);
                _tmpIsDeviceFull = _tmp_5 != 0;
                _result.setDeviceFull(_tmpIsDeviceFull);
                final boolean _tmpIsPauseForced;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsPauseForced);
                _tmpIsPauseForced = _tmp_6 != 0;
                _result.setPauseForced(_tmpIsPauseForced);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // The cursor is closed before the query is released to the pool, on both success and
            // failure.
            _cursor.close();
            _statement.release();
        }
    }

    // Builds a Flowable that reruns the full-table read each time Room reports a change to the
    // PendingDownload table; observeAll then filters out lists equal to the previous one.
    @Override
    @Deprecated
    protected Flowable<List<PendingDownload>> queryAllObservable() {
        final String _sql = "SELECT * FROM PendingDownload";
        // The query is acquired once for the life of the Flowable and reused on every rerun, not
        // once per emission.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table list names what Room watches, so writes to other tables never trigger a new
        // read here.
        return RxRoom.createFlowable(database, new String[] {"PendingDownload"}, new Callable<List<PendingDownload>>() {
            @Override
            public List<PendingDownload> call() throws Exception {
                // Unlike the other reads, this callable does not call
                // assertNotSuspendingTransaction.
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
                    final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
                    final int _cursorIndexOfForcedDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "forced_directory");
                    final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
                    final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
                    final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
                    final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
                    final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
                    final int _cursorIndexOfIsDeviceFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_device_full");
                    final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
                    // Presized to the row count, so an empty table yields an empty list rather
                    // than null.
                    final List<PendingDownload> _result = new ArrayList<PendingDownload>(_cursor.getCount());
                    // moveToNext starts before the first row, so each row is visited once, in
                    // whatever order SQLite returns them, since the query has no ORDER BY.
                    while (_cursor.moveToNext()) {
                        final PendingDownload _item;
                        _item = new PendingDownload();
                        final long _tmpItemId;
                        _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                        _item.setItemId(_tmpItemId);
                        final int _tmpRefreshableId;
                        _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
                        _item.setRefreshableId(_tmpRefreshableId);
                        final long _tmpDate;
                        _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                        _item.setDate(_tmpDate);
                        final String _tmpMediaType;
                        if (_cursor.isNull(_cursorIndexOfMediaType)) {
                            _tmpMediaType = null;
                        } else {
                            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
                        }
                        _item.setMediaType(_tmpMediaType);
                        final String _tmpForcedDirectory;
                        if (_cursor.isNull(_cursorIndexOfForcedDirectory)) {
                            _tmpForcedDirectory = null;
                        } else {
                            _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
                        }
                        _item.setForcedDirectory(_tmpForcedDirectory);
                        final boolean _tmpIsManual;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsManual);
                        _tmpIsManual = _tmp != 0;
                        _item.setManual(_tmpIsManual);
                        final boolean _tmpIsForced;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsForced);
                        _tmpIsForced = _tmp_1 != 0;
                        _item.setForced(_tmpIsForced);
                        final boolean _tmpIsLargeItem;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsLargeItem);
                        _tmpIsLargeItem = _tmp_2 != 0;
                        _item.setLargeItem(_tmpIsLargeItem);
                        final boolean _tmpIsLowPriority;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsLowPriority);
                        _tmpIsLowPriority = _tmp_3 != 0;
                        _item.setLowPriority(_tmpIsLowPriority);
                        final boolean _tmpIsFailed;
                        final int _tmp_4;
                        _tmp_4 = _cursor.getInt(_cursorIndexOfIsFailed);
                        _tmpIsFailed = _tmp_4 != 0;
                        _item.setFailed(_tmpIsFailed);
                        final boolean _tmpIsDeviceFull;
                        final int _tmp_5;
                        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDeviceFull);
                        _tmpIsDeviceFull = _tmp_5 != 0;
                        _item.setDeviceFull(_tmpIsDeviceFull);
                        final boolean _tmpIsPauseForced;
                        final int _tmp_6;
                        _tmp_6 = _cursor.getInt(_cursorIndexOfIsPauseForced);
                        _tmpIsPauseForced = _tmp_6 != 0;
                        _item.setPauseForced(_tmpIsPauseForced);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled query is released only when this callable is garbage collected, which
            // ties its return to the Flowable's lifetime.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Integer countDeviceFull() {
        // COUNT(*) always yields exactly one row, so the null branches below never fire for this
        // query and hasDeviceFullItems can unbox the result without meeting null.
        final String _sql = "SELECT COUNT(*) FROM PendingDownload WHERE is_device_full = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Integer countFailed() {
        // Same shape as countDeviceFull, counting rows with is_failed = 1 instead.
        final String _sql = "SELECT COUNT(*) FROM PendingDownload WHERE is_failed = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final Integer _result;
            if (_cursor.moveToFirst()) {
                final Integer _tmp;
                if (_cursor.isNull(0)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(0);
                }
                _result = _tmp;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Assembles the SQL on every call because each IN list needs one placeholder per array
    // element; it then binds both arrays, runs the query and maps at most one row.
    @Override
    public PendingDownload findNext(final Boolean[] forcedStatus, final Boolean[] isLargeItem) {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // is_failed = 0 is fixed, so failed rows never come back from here whatever the arrays
        // hold.
        _stringBuilder.append("SELECT * FROM PendingDownload WHERE is_failed = 0 AND is_forced IN(");
        // An empty array produces IN(), which SQLite accepts and which matches no row, so the
        // method then returns null.
        final int _inputSize = forcedStatus.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        _stringBuilder.append(" AND is_large_item IN(");
        final int _inputSize_1 = isLargeItem.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")");
        // Sort keys in order: manual rows first, then non-low-priority, then media rank picture 0
        // to file 3, then newest date. For two manual, non-low-priority rows, a video dated 200
        // and a picture dated 100, the picture wins because media rank is compared before date.
        // Unlisted media types get NULL, which SQLite sorts before 0 in ascending order.
        _stringBuilder.append("ORDER BY is_manual DESC, is_low_priority ASC,CASE media_type WHEN 'picture' THEN 0 WHEN 'video' THEN 1 WHEN 'audio' THEN 2 WHEN 'file' THEN 3 END ASC, date DESC LIMIT 1");
        final String _sql = _stringBuilder.toString();
        // findNextAny passes two values in each array, giving 4 placeholders; findNextSmallItem
        // gives 2 plus 1, so 3.
        final int _argCount = 0 + _inputSize + _inputSize_1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Each Boolean binds as 1 or 0; a null element binds NULL, and since NULL never compares
        // equal in SQL, it matches no row.
        for (Boolean _item : forcedStatus) {
            final Integer _tmp;
            if (_item == null) {
                _tmp = null;
            } else {
                _tmp = _item ? 1 : 0;
            }
            if (_tmp == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _tmp);
            }
            _argIndex++;
        }
        // The second list starts right after the first: for findNextSmallItem the forced values
        // take indexes 1 and 2 and the large-item false takes 3.
        _argIndex = 1 + _inputSize;
        for (Boolean _item_1 : isLargeItem) {
            final Integer _tmp_1;
            if (_item_1 == null) {
                _tmp_1 = null;
            } else {
                _tmp_1 = _item_1 ? 1 : 0;
            }
            if (_tmp_1 == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _tmp_1);
            }
            _argIndex++;
        }
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "item_id");
            final int _cursorIndexOfRefreshableId = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshable_id");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "media_type");
            final int _cursorIndexOfForcedDirectory = CursorUtil.getColumnIndexOrThrow(_cursor, "forced_directory");
            final int _cursorIndexOfIsManual = CursorUtil.getColumnIndexOrThrow(_cursor, "is_manual");
            final int _cursorIndexOfIsForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forced");
            final int _cursorIndexOfIsLargeItem = CursorUtil.getColumnIndexOrThrow(_cursor, "is_large_item");
            final int _cursorIndexOfIsLowPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "is_low_priority");
            final int _cursorIndexOfIsFailed = CursorUtil.getColumnIndexOrThrow(_cursor, "is_failed");
            final int _cursorIndexOfIsDeviceFull = CursorUtil.getColumnIndexOrThrow(_cursor, "is_device_full");
            final int _cursorIndexOfIsPauseForced = CursorUtil.getColumnIndexOrThrow(_cursor, "is_pause_forced");
            final PendingDownload _result;
            // LIMIT 1 leaves at most one row; if none matches, the result is null.
            if (_cursor.moveToFirst()) {
                _result = new PendingDownload();
                final long _tmpItemId;
                _tmpItemId = _cursor.getLong(_cursorIndexOfItemId);
                _result.setItemId(_tmpItemId);
                final int _tmpRefreshableId;
                _tmpRefreshableId = _cursor.getInt(_cursorIndexOfRefreshableId);
                _result.setRefreshableId(_tmpRefreshableId);
                final long _tmpDate;
                _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                _result.setDate(_tmpDate);
                final String _tmpMediaType;
                if (_cursor.isNull(_cursorIndexOfMediaType)) {
                    _tmpMediaType = null;
                } else {
                    _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
                }
                _result.setMediaType(_tmpMediaType);
                final String _tmpForcedDirectory;
                if (_cursor.isNull(_cursorIndexOfForcedDirectory)) {
                    _tmpForcedDirectory = null;
                } else {
                    _tmpForcedDirectory = _cursor.getString(_cursorIndexOfForcedDirectory);
                }
                _result.setForcedDirectory(_tmpForcedDirectory);
                final boolean _tmpIsManual;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsManual);
                _tmpIsManual = _tmp_2 != 0;
                _result.setManual(_tmpIsManual);
                final boolean _tmpIsForced;
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfIsForced);
                _tmpIsForced = _tmp_3 != 0;
                _result.setForced(_tmpIsForced);
                final boolean _tmpIsLargeItem;
                final int _tmp_4;
                _tmp_4 = _cursor.getInt(_cursorIndexOfIsLargeItem);
                _tmpIsLargeItem = _tmp_4 != 0;
                _result.setLargeItem(_tmpIsLargeItem);
                final boolean _tmpIsLowPriority;
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfIsLowPriority);
                _tmpIsLowPriority = _tmp_5 != 0;
                _result.setLowPriority(_tmpIsLowPriority);
                final boolean _tmpIsFailed;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfIsFailed);
                _tmpIsFailed = _tmp_6 != 0;
                _result.setFailed(_tmpIsFailed);
                final boolean _tmpIsDeviceFull;
                final int _tmp_7;
                _tmp_7 = _cursor.getInt(_cursorIndexOfIsDeviceFull);
                _tmpIsDeviceFull = _tmp_7 != 0;
                _result.setDeviceFull(_tmpIsDeviceFull);
                final boolean _tmpIsPauseForced;
                final int _tmp_8;
                _tmp_8 = _cursor.getInt(_cursorIndexOfIsPauseForced);
                _tmpIsPauseForced = _tmp_8 != 0;
                _result.setPauseForced(_tmpIsPauseForced);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    // Goes through the OR REPLACE adapter, so re-inserting a download with an existing key
    // overwrites that row.
    @Override
    public void insert(final PendingDownload pendingDownload) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertionAdapter.insert(pendingDownload);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insertAll(final Iterable<PendingDownload> pendingDownloads) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The whole iterable is written in one transaction; an exception anywhere skips
            // setTransactionSuccessful and rolls every row back.
            this.insertionAdapter.insert(pendingDownloads);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void resetDeviceFullFlags() {
        this.database.assertNotSuspendingTransaction();
        // Same order as deleteAll: acquire, run inside a transaction, then release after the
        // transaction ends.
        final SupportSQLiteStatement _stmt = this.resetDeviceFullStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.resetDeviceFullStatement.release(_stmt);
        }
    }

    @Override
    public void resetFailedFlags() {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.resetFailedStatement.acquire();
        this.database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.resetFailedStatement.release(_stmt);
        }
    }

    // A key with no stored row leaves the table unchanged; update never inserts.
    @Override
    public void update(final PendingDownload pendingDownload) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(pendingDownload);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
