package com.gallavio.android.source.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.sync.refresh.RefreshablePlugin;
import mediasync.MediaSyncRunner;
import mediametadata.ItemLookup;
import server.StandInServer;

/**
 * Reading the device's media: the pictures the media provider lists are scanned (the scan
 * AndroidMainScreen runs on start) into the gallery source, with their names, sizes and dates.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceMediaScanTest {

    @Test
    public void scansTheProvidersPicturesIntoTheGallerySource() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(context.getFilesDir(), "beach.jpg");
        // With the class in native graphics mode, compress writes real JPEG data, which is how the
        // scan can later read 40 and 30 as the EXIF dimensions.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_MODEL, "Phone X");
        // saveAttributes rewrites the file with the new tag, so jpeg.length() read later is the
        // size after this edit, and that is the size the record must match.
        exif.saveAttributes();
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);


        // The server is stopped in finally, so it goes down even if the sync throws.
        StandInServer server = SignedInApp.startServer();
        try {
            StandardBackup.chosen(); // the user has chosen to back up the device
            new MediaSyncRunner(context).run();
        } finally {
            server.stop();
        }

        RefreshablePlugin gallery = AppInitializer.getInstanceCompat(context).getController()
                .getConnector().getSourceById(2048);
        StorageRecord item = ItemLookup.findItemByName("beach.jpg", gallery.getActiveTable());
        assertNotNull(item);
        assertEquals(jpeg.length(), (long) ItemLookup.getSize(item));
        assertEquals("picture", ItemLookup.getMediaType(item));
        assertEquals("image/jpeg", item.getString(item.getColumnIndex("mime")));
        long taken = 1_600_000_000_000L;
        // The stored date is the UTC milliseconds plus the default zone's offset at that instant;
        // in a zone two hours ahead of UTC that gives 1_600_000_000_000 + 7_200_000 =
        // 1_600_007_200_000.
        assertEquals(taken + TimeZone.getDefault().getOffset(taken), item.getLong(item.getColumnIndex("creation_date")));
        assertEquals(40L, item.getLong(item.getColumnIndex("exif_width")));
        assertEquals(30L, item.getLong(item.getColumnIndex("exif_height")));
        assertEquals("Phone X", item.getString(item.getColumnIndex("exif_device_model")));
        assertEquals("content://media/external/images/media/1", ItemLookup.getItemUri(item));
    }
}
