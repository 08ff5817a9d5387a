/*
 * Checks the media library database through MediaLibrary and, where needed, MediaLibraryDatabase
 * or raw SQLite. Each test calls MediaLibrary.init and releases it in a finally, so a failing
 * assertion still leaves the next test free to init again. Items are built with only a persistent
 * id, a device id and a release date. The tests cover replacement of rows that share a device and
 * persistent id, the keys, sort order and range of a location query, group item counts after
 * entries and items change, and what happens to databases written at an older and at a newer
 * schema version.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.util.URL;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the media library database: a row per device and persistent id, the query keys and
 * order the library's callers use, group counts kept by triggers, and databases of other versions.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryRulesTest {

    /**
     * Robolectric's application; a new one per test because JUnit makes a new instance for each
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startAsTheEditors() {
        // Runs before every test, so AppState already holds the application when a test calls
        // MediaLibrary.init.
        AppState.getInstance().setApplication(app);
    }

    /**
     * Every other property keeps the default of a new MediaItem.
     */
    private static MediaItem item(String id, String device, long date) {
        MediaItem item = new MediaItem();
        item.setPersistentID(id);
        item.setDeviceID(device);
        item.setReleaseDate(new Date(date));
        return item;
    }

    @Test
    public void storingAnItemOfTheSameDeviceAndIdAgainReplacesItsRow() throws Exception {
        MediaLibrary.init(app);
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            MediaItem first = item("p1", "dev", 1000);
            first.setFileSize(10);
            library.insert("dev", null, Collections.singletonList(first), null, null, null, 2, null);
            MediaItem again = item("p1", "dev", 1000);
            again.setFileSize(20);
            MediaItem other = item("p1", "other", 1000);
            // again has the same device and id as first, while other shares only the id. The
            // expected outcome is one row for (p1, dev) holding size 20 from the later insert,
            // plus one row for (p1, other), so two rows in all.
            library.insert("dev", null, Arrays.asList(again, other), null, null, null, 2, null);

            List<MediaItem> found = library.queryItems(GroupQuery.forPersistentId("p1", "dev"));
            assertEquals(1, found.size());
            assertEquals(20, found.get(0).getFileSize());
            assertEquals(2, library.queryItems(new GroupQuery(0)).size());
        } finally {
            MediaLibrary.release();
        }
    }

    @Test
    public void locationQueryTakesItemsWithCoordinatesAndNoPlaceOfTheDevicesNewestFirst() throws Exception {
        MediaLibrary.init(app);
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            MediaItem old = item("old", "a", 1000);
            MediaItem newest = item("newest", "b", 3000);
            MediaItem middle = item("middle", "a", 2000);
            MediaItem named = item("named", "a", 4000);
            named.setLocationName("Paris");
            MediaItem noCoordinates = item("nocoord", "a", 5000);
            MediaItem otherDevice = item("otherdev", "c", 6000);
            for (MediaItem item : Arrays.asList(old, newest, middle, named, otherDevice)) {
                item.setLatitude(48.8);
                item.setLongitude(2.3);
            }
            // Six items: old (a, 1000), newest (b, 3000), middle (a, 2000), named (a, 4000,
            // Paris), nocoord (a, 5000, no coordinates) and otherdev (c, 6000).
            library.insert(null, null, Arrays.asList(old, newest, middle, named, noCoordinates, otherDevice),
                    null, null, null, 2, null);

            // the query HomeLocationResolver makes
            GroupQuery query = new GroupQuery(0);
            query.setRange(0, 2);
            query.addKey(new EntityKey(null, MediaEntity.PROPERTY_LOCATION_NAME, 0));
            query.addKey(new EntityKey(null, MediaItem.longitude, 2));
            query.addKey(new EntityKey(null, MediaItem.latitude, 2));
            query.setSortOrder(new MediaSortOrder(MediaEntity.PROPERTY_RELEASE_DATE, false));
            query.addKey(new EntityKey(Arrays.asList("a", "b"), MediaEntity.PROPERTY_DEVICE_ID, 5));

            // The asserts expect named, nocoord and otherdev to be left out. That leaves newest
            // 3000, middle 2000 and old 1000, newest first, and setRange(0, 2) keeps the first
            // two.
            List<MediaItem> found = library.queryItems(query);
            assertEquals(2, found.size());
            assertEquals("newest", found.get(0).getPersistentID());
            assertEquals("middle", found.get(1).getPersistentID());
        } finally {
            MediaLibrary.release();
        }
    }

    @Test
    public void groupItemCountFollowsItsEntriesAndTheirItems() throws Exception {
        MediaLibrary.init(app);
        try {
            MediaLibrary library = MediaLibrary.getInstance();
            MediaItem first = item("i1", "dev", 1000);
            MediaItem second = item("i2", "dev", 2000);
            MediaItemGroup event = new MediaItemGroup();
            event.setPersistentID("g1");
            event.setGroupType(4);
            // After this insert the group and both items have object ids, which the group entries
            // below use.
            library.insert("dev", Collections.singletonList(event), Arrays.asList(first, second), null, null, null, 2, null);

            // A second handle on the same database file, opened while the library is still open
            // and closed before the queries below run.
            MediaLibraryDatabase database = new MediaLibraryDatabase(app);
            database.openWritableDatabase();
            try {
                database.insertGroupEntry(event.getObjectID(), first.getObjectID(), 0);
                database.insertGroupEntry(event.getObjectID(), second.getObjectID(), 1);
                // Two entries were added and then one item was deleted, so the item count read
                // back must be 1 and the only item in the group must be i2.
                database.deleteEntity(first);
            } finally {
                database.close();
            }

            GroupQuery groups = new GroupQuery(1);
            groups.addKey(new EntityKey("g1", MediaEntity.PROPERTY_PERSISTENT_ID, 0));
            List<MediaItemGroup> found = library.query(groups);
            assertEquals(1, found.size());
            // The group was stored with type 4 and must be read back as an EventGroup.
            assertTrue(found.get(0) instanceof EventGroup);
            assertEquals(1, found.get(0).getValueForIntProperty(MediaItemGroup.PROPERTY_ITEM_COUNT));
            GroupQuery items = new GroupQuery(0);
            items.addKey(new EntityKey(found.get(0).getObjectID(), MediaItem.groupIds, 0));
            List<MediaItem> inGroup = library.queryItems(items);
            assertEquals(1, inGroup.size());
            assertEquals("i2", inGroup.get(0).getPersistentID());
        } finally {
            MediaLibrary.release();
        }
    }

    @Test
    public void databaseOfTheLastVersionIsUpgradedAndOfANewerOneRefused() throws Exception {
        String path = app.getDatabasePath("medialibrary.db").getPath();
        // Creates the databases folder, because openOrCreateDatabase cannot make a file in a
        // folder that does not exist.
        app.getDatabasePath("medialibrary.db").getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // the group table as version 14 had it: without the artwork column
        old.execSQL(MediaLibraryDatabase.createTableSql(new DataModel().getTable(1)).replace(",GROUPARTWORKURL varchar", ""));
        old.execSQL("INSERT INTO ZMEDIAGROUP(TITLE, PERSISTENTID, DEVICEID) VALUES ('Holidays', 'g1', 'dev')");
        // Marked as version 14 so that MediaLibrary.init treats the file as older and upgrades it,
        // adding the artwork column that the save below writes to.
        old.setVersion(14);
        old.close();

        MediaLibrary.init(app);
        try {
            MediaItemGroup group = MediaLibrary.getInstance().<MediaItemGroup>query(new GroupQuery(1)).get(0);
            assertEquals("Holidays", group.getTitle());
            // The row was inserted without a group type and is still read back as an album.
            assertTrue(group.isAlbum());
            group.setArtworkURL(new URL("https://example.org/a.jpg"));
            MediaLibrary.getInstance().save(Collections.singletonList(group), null);
        } finally {
            MediaLibrary.release();
        }
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        try (Cursor row = upgraded.rawQuery("SELECT GROUPARTWORKURL FROM ZMEDIAGROUP WHERE PERSISTENTID = 'g1'", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("https://example.org/a.jpg", row.getString(0));
        }
        // Marks the file as newer than the library; init must throw
        // SQLitePersistentStoreDowngradeException, so release and fail run only if init opens it.
        upgraded.setVersion(16);
        upgraded.close();

        try {
            MediaLibrary.init(app);
            MediaLibrary.release();
            fail("a database of a newer app was opened");
        } catch (SQLitePersistentStoreDowngradeException expected) {
        }
    }
}
