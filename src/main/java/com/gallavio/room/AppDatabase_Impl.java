/*
 * Supplies Room's concrete database for the two transfer queues: an open helper that creates their
 * tables, an invalidation tracker over them, table clearing and lazily built DAOs. Room calls
 * createOpenHelper and createInvalidationTracker while it builds the database. onOpen then hands
 * the opened database to the base class and starts tracking, after which the DAOs can query it.
 * The schema version is 1.
 */
package com.gallavio.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.download.PendingDownloadDao;
import app.download.PendingDownloadDaoImpl;

import com.gallavio.transfer.upload.PendingUploadDaoImpl;
import com.gallavio.transfer.upload.UploadRepository;

import java.util.HashMap;

/**
 * The implementation Room looks up for AppDatabase (its annotation processor isn't part of this
 * build): the schema of both queues and their DAOs.
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Written into room_master_table and passed to RoomOpenHelper as both the identity hash and
     * the legacy hash.
     */
    private static final String IDENTITY_HASH = "transfer-queues-v1";

    /**
     * Volatile, so the double-checked creation in the getter hands other threads a fully built
     * DAO.
     */
    private volatile UploadRepository pendingUploadDao;

    private volatile PendingDownloadDao pendingDownloadDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Each queue row is keyed by item_id plus refreshable_id, so one item may be
                // queued once per refreshable id; the flags are stored as NOT NULL integers.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PendingUpload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_server_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, `is_mandatory_email_not_set` INTEGER NOT NULL, `is_terms_and_condition_not_accepted` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `PendingDownload` (`item_id` INTEGER NOT NULL, `refreshable_id` INTEGER NOT NULL, `date` INTEGER NOT NULL, `media_type` TEXT, `forced_directory` TEXT, `is_manual` INTEGER NOT NULL, `is_forced` INTEGER NOT NULL, `is_large_item` INTEGER NOT NULL, `is_low_priority` INTEGER NOT NULL, `is_failed` INTEGER NOT NULL, `is_device_full` INTEGER NOT NULL, `is_pause_forced` INTEGER NOT NULL, PRIMARY KEY(`item_id`, `refreshable_id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 is the fixed row in which Room keeps its identity hash.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the two queue tables, while room_master_table stays.
                db.execSQL("DROP TABLE IF EXISTS `PendingUpload`");
                db.execSQL("DROP TABLE IF EXISTS `PendingDownload`");
            }

            // A new database gets no seed rows, only the tables from createAllTables.
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Stores the opened database in the base class, then starts invalidation tracking
                // on it so changes to the queue tables reach observers.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Always reports the schema as valid, so an existing file opens whatever its
                // tables look like.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        // The database name and the SQLite helper factory come from the configuration Room built
        // in AppDatabase.getInstance.
        SupportSQLiteOpenHelper.Configuration sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(callback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // No shadow tables or views are mapped here, so only the two queue tables are observed.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "PendingUpload", "PendingDownload");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Both deletes share one transaction: if either fails, endTransaction runs without the
        // success mark and neither queue is emptied.
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `PendingUpload`");
            db.execSQL("DELETE FROM `PendingDownload`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public UploadRepository pendingUploadDao() {
        // Built on first use and then reused; the check is repeated under the lock so that two
        // threads can't each build a DAO.
        if (pendingUploadDao == null) {
            synchronized (this) {
                if (pendingUploadDao == null) {
                    pendingUploadDao = new PendingUploadDaoImpl(this);
                }
            }
        }
        return pendingUploadDao;
    }

    @Override
    public PendingDownloadDao pendingDownloadDao() {
        if (pendingDownloadDao == null) {
            synchronized (this) {
                if (pendingDownloadDao == null) {
                    pendingDownloadDao = new PendingDownloadDaoImpl(this);
                }
            }
        }
        return pendingDownloadDao;
    }
}
