package com.gallavio.client.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.sync.refresh.RefreshablePlugin;
import mediametadata.ItemLookup;
import mediasync.MediaSyncRunner;
import server.StandInServer;

/**
 * A device picture scanned into the gallery gets a thumbnail made on the device when a view asks
 * for it (ThumbnailsProvider.observeThumbnails, as ThumbnailInfoSource does): the media source
 * decodes the provider's image through Glide (AndroidMediaUtils.createThumbnailFromUri) and
 * writes the thumbnail file, whose path the library row keeps; a picture it can't decode gets none. Glide hands the bitmap over on the main thread, so the main looper
 * must run while the io thread waits for it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceThumbnailTest {

    @Test
    public void aScannedPictureGetsAThumbnailFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        File torn = new File(context.getFilesDir(), "torn.jpg");
        try (FileOutputStream out = new FileOutputStream(torn)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, torn, "image/jpeg", 1_599_999_999_000L);
        File jpeg = new File(context.getFilesDir(), "dunes.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        StandInServer server = SignedInApp.startServer();
        try {
            StandardBackup.chosen(); // the user has chosen to back up the device
            new MediaSyncRunner(context).run();
        } finally {
            server.stop();
        }
        Controller controller = AppInitializer.getInstanceCompat(context).getController();
        RefreshablePlugin gallery = controller.getConnector().getSourceById(2048);
        StorageRecord item = ItemLookup.findItemByName("dunes.jpg", gallery.getActiveTable());

        AtomicReference<String> thumbnail = new AtomicReference<>();
        AtomicReference<Throwable> error = new AtomicReference<>();
        new ThumbnailsProvider(gallery, controller).observeThumbnails(item, gallery).subscribe(info -> {
            if (info.thumbnailPath != null) thumbnail.set(info.thumbnailPath);
        }, error::set);
        SignedInApp.await(() -> thumbnail.get() != null || error.get() != null, "the thumbnail");
        assertEquals(null, error.get());
        File file = new File(thumbnail.get().replace("file://", ""));
        assertTrue(thumbnail.get(), file.length() > 0);
        Bitmap made = BitmapFactory.decodeFile(file.getPath());
        assertTrue("thumbnail " + made.getWidth() + "x" + made.getHeight(), made.getWidth() < 800 && made.getWidth() > 0);
        // The library row keeps the thumbnail's path, so the next view reads it without making it again.
        assertEquals(java.util.Arrays.asList("torn.jpg ", "dunes.jpg file://" + file.getPath()), SignedInApp.rows(gallery.getActiveTable(), "name", "thumbnail_path"));

        // A picture Glide can't decode gets no thumbnail, and the wait for it ends.
        StorageRecord tornItem = ItemLookup.findItemByName("torn.jpg", gallery.getActiveTable());
        AtomicReference<String> tornThumbnail = new AtomicReference<>();
        AtomicBoolean ended = new AtomicBoolean();
        new ThumbnailsProvider(gallery, controller).observeThumbnails(tornItem, gallery).subscribe(info -> tornThumbnail.set(info.thumbnailPath),
                error::set, () -> ended.set(true));
        SignedInApp.await(() -> ended.get() || error.get() != null, "the end of the torn picture's thumbnail");
        assertEquals(null, error.get());
        assertEquals(null, tornThumbnail.get());
    }
}
