/*
 * Builds a version-3 database by hand with one queued row in each transfer table, then reopens it
 * through the support SQLite helper at version 4 so that only Migration3To4 runs. The test then
 * reads each migrated row back column by column and tries a duplicate insert to show the rebuilt
 * tables are keyed. The plain SQLiteDatabase must be closed before the helper opens the same file,
 * and the helper is closed at the end.
 */
package migrations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 3 to 4 upgrade of the transfer queues' database rebuilds PendingUpload and PendingDownload:
 * every queued row keeps each of its values in its own column, and the rebuilt tables are keyed
 * on (item_id, refreshable_id).
 */
@RunWith(RobolectricTestRunner.class)
public class Migration3To4Test {

    @Test
    public void upgradeKeepsEveryQueuedRowInItsColumns() {
        Context context = ApplicationProvider.getApplicationContext();
        String name = "queues_v3";
        // The file sits at getDatabasePath(name), the same place the helper resolves from the name
        // it is given below, so both reach one file.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
        old.execSQL("CREATE TABLE PendingUpload (item_id INTEGER, refreshable_id INTEGER, date INTEGER,"
                + " media_type TEXT, is_manual INTEGER, is_forced INTEGER, is_large_item INTEGER,"
                + " is_low_priority INTEGER, is_failed INTEGER, is_server_full INTEGER, is_pause_forced INTEGER)");
        // Every flag column holds a different value from its neighbours, so a column moved or
        // dropped by the migration changes the joined string checked later.
        old.execSQL("INSERT INTO PendingUpload VALUES (7, 2, 1000, 'image', 1, 0, 1, 0, 1, 0, 1)");
        old.execSQL("CREATE TABLE PendingDownload (item_id INTEGER, refreshable_id INTEGER, date INTEGER,"
                + " media_type TEXT, forced_directory TEXT, is_manual INTEGER, is_forced INTEGER,"
                + " is_large_item INTEGER, is_low_priority INTEGER, is_failed INTEGER, is_device_full INTEGER,"
                + " is_pause_forced INTEGER)");
        old.execSQL("INSERT INTO PendingDownload VALUES (9, 2, 2000, 'video', '/Movies', 0, 1, 0, 1, 0, 1, 0)");
        // The helper compares this user_version with its callback's version 4, which makes it call
        // onUpgrade from 3 rather than onCreate.
        old.setVersion(3);
        old.close();

        SupportSQLiteOpenHelper helper = new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(context).name(name)
                        .callback(new SupportSQLiteOpenHelper.Callback(4) {
                            // Left empty because the framework helper calls onCreate only on a
                            // database at version 0, and this one is already at 3.
                            @Override
                            public void onCreate(SupportSQLiteDatabase db) {
                            }

                            @Override
                            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                                // Only the 3 to 4 step can happen here, so the versions are not
                                // checked.
                                new Migration3To4().migrate(db);
                            }
                        }).build());
        // Opening for writing is what runs the upgrade; the queries below see only the migrated
        // tables.
        SupportSQLiteDatabase db = helper.getWritableDatabase();

        // The SELECT lists the columns in the order of the expected string, so each value is
        // checked against its own column name and not its position in the new table.
        try (Cursor c = db.query("SELECT item_id, refreshable_id, date, media_type, is_manual, is_forced,"
                + " is_large_item, is_low_priority, is_failed, is_server_full, is_pause_forced FROM PendingUpload")) {
            assertTrue(c.moveToNext());
            assertEquals("7,2,1000,image,1,0,1,0,1,0,1", row(c));
        }
        try (Cursor c = db.query("SELECT item_id, refreshable_id, date, media_type, forced_directory, is_manual,"
                + " is_forced, is_large_item, is_low_priority, is_failed, is_device_full, is_pause_forced"
                + " FROM PendingDownload")) {
            assertTrue(c.moveToNext());
            assertEquals("9,2,2000,video,/Movies,0,1,0,1,0,1,0", row(c));
        }
        boolean keyed = false;
        try {
            // The row repeats item 7 from source 2, already in PendingUpload after the migration,
            // so the keyed table must refuse it with an SQLiteException.
            db.execSQL("INSERT INTO PendingUpload (item_id, refreshable_id, date, is_manual, is_forced,"
                    + " is_large_item, is_low_priority, is_failed, is_server_full, is_pause_forced)"
                    + " VALUES (7, 2, 0, 0, 0, 0, 0, 0, 0, 0)");
        } catch (SQLiteException e) {
            keyed = true;
        }
        assertTrue("a second row for the same item and source must be refused", keyed);
        helper.close();
    }

    /**
     * Joins every column as text with commas; getString renders integers in decimal, so the
     * migrated upload row gives "7,2,1000,image,1,0,1,0,1,0,1".
     */
    private static String row(Cursor c) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            b.append(i == 0 ? "" : ",").append(c.getString(i));
        }
        return b.toString();
    }
}
