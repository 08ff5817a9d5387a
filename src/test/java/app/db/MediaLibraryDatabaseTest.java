/*
 * Writes a five-byte picture with a fixed modification time into the app's transient folder, then
 * starts MediaLibrary and DeviceManager and triggers a refresh that scans it. Both are released
 * before medialibrary.db is opened read-only to check the stored row. A second MediaLibrary.init
 * then queries by device and must rebuild the same item. The order init MediaLibrary, init
 * DeviceManager, release DeviceManager, release MediaLibrary brackets the scan.
 */
package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.GroupQuery;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.util.URL;
import com.gallavio.android.CustomApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;
import settings.Preferences;

/**
 * The story screens' media library is the app's medialibrary.db: a picture in the app's transient
 * folder, scanned when the devices start as the editors start them, is a row of that database
 * and a library opened again later reads it back as the item the scanner made.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryDatabaseTest {

    @Test
    public void scannedPictureIsStoredInTheDatabaseAndReadBackByTheNextLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test relies on Robolectric creating the app's own CustomApplication.
        assertTrue(app instanceof CustomApplication);
        AppState.getInstance().setApplication(app);
        // the featured-track list is still valid: no server is asked
        Preferences.putBoolean("rta.cleaned.legacy.tracks", true);
        // 3600000 ms is one hour, so the expiry date stays in the future for the whole test.
        Preferences.putLong("rta.rec.expiry-date", System.currentTimeMillis() + 3600000L);
        File picture = new File(AppSettings.getInstance().getAppTransientDir(app, true), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] { 1, 2, 3, 4, 5 });
        }
        // 1500000000000 ms is the value the row's RELEASEDATE and the item's release date must
        // later equal.
        picture.setLastModified(1500000000000L);

        MediaLibrary.init(app);
        DeviceManager.init(app);
        // The finally releases both, in the reverse order of their init, even when the refresh
        // throws.
        try {
            DeviceManager.getInstance().setRefreshing(true);
        } finally {
            DeviceManager.release();
            MediaLibrary.release();
        }

        // Opened only after release, so it reads the file as the library left it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("medialibrary.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT DEVICEID, FILESIZE, RELEASEDATE FROM ZMEDIAITEM WHERE FILENAME = ?",
                new String[] { "beach.jpg" })) {
            assertTrue(row.moveToFirst());
            // The device id is the transient folder's device, FILESIZE is the five bytes written,
            // and RELEASEDATE is the file's last-modified time.
            assertEquals("app_transient", row.getString(0));
            assertEquals(5, row.getLong(1));
            assertEquals(1500000000000L, row.getLong(2));
        } finally {
            db.close();
        }

        MediaLibrary.init(app);
        try {
            GroupQuery query = new GroupQuery(0);
            // Only items of the transient-folder device are asked for; exactly one must come back.
            query.addKey(new EntityKey("app_transient", MediaEntity.PROPERTY_DEVICE_ID, EntityKey.EQUALS));
            List<MediaItem> items = MediaLibrary.getInstance().queryItems(query);
            assertEquals(1, items.size());
            MediaItem item = items.get(0);
            assertEquals(URL.fromFile(picture), item.getAssetUrl());
            assertEquals(new Date(1500000000000L), item.getReleaseDate());
            // The title is the file name without its extension: "beach.jpg" gives "beach".
            assertEquals("beach", item.getTitle());
            assertTrue(item.isPhoto());
        } finally {
            MediaLibrary.release();
        }
    }
}
