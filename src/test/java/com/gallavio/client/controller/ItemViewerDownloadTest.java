/*
 * A single cloud picture is listed, and the gallery's previewer is opened on a one-item result for
 * it. The viewer activity is built from the intent the previewer starts, and the bar's save entry
 * is tapped. The test then polls the item's stored path until it names an existing file and
 * compares that file's bytes with the uploaded ones.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import app.mediametadata.MediaMetadataUtils;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/**
 * Saving a cloud picture to the device from the item viewer's bottom bar (SourceHolderFragment's
 * Save to device): the picture is downloaded and its record points at the file on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewerDownloadTest {

    @Test
    public void saveToDeviceDownloadsTheCloudItem() throws Exception {
        // The root filesystem reports free space, so the download is not refused for lack of
        // storage.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("saver")) {
            byte[] content = {1, 2, 3, 4, 5};
            Long id = CloudPictures.listed(app, "lake.jpg", content);
            RefreshablePlugin gallery = CloudPictures.gallery(app);
            ScreenRoute.forgetStarted();
            // The provider holds only this item of source 2048, and position 0 opens on it; the
            // started intent is then turned into the viewer activity.
            app.controller().getSyncManager().showPreviewer(gallery, new SingleItemQueryResultProvider(id, 2048), 0, null, null);
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();

            CloudPictures.tapBar(viewer, R.id.menuid_savetogallery);

            // The download finishes asynchronously, so the test polls until the record points at
            // an existing file.
            SignedInApp.await(() -> localFile(gallery, id) != null, "the picture on the device");
            assertArrayEquals(content, Files.readAllBytes(localFile(gallery, id).toPath()));
        }
    }

    private static File localFile(RefreshablePlugin gallery, Long id) {
        StorageRecord item = MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable());
        String path = item.getString(gallery.getActiveTable().getColumnIndex("item_path"));
        File file = path == null || path.isEmpty() ? null : new File(path.replaceFirst("^file://", ""));
        // A path that names a missing file also gives null, which keeps the await polling until
        // the file is written.
        return file != null && file.exists() ? file : null;
    }
}
