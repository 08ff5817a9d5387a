package com.gallavio.android.work.media.transfer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A picture of the user's cloud library is saved to the device: "save to device" queues a pending
 * download, the download trigger enqueues DownloadWorker and the picture's bytes land in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    @Test
    public void savingACloudPictureWritesItsFile() throws Exception {
        // A device with free space (Robolectric reports none by default).
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String guid = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            Long id = MediaMetadataUtils.findIdByGuid(guid, gallery.getActiveTable());

            // "Save to device", as the item screens' controllers call it.
            new SaveItemsHandler(gallery, app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);

            List<WorkInfo> works = SignedInApp.awaitWork(DownloadWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            StorageRecord item = MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable());
            File file = new File(MediaMetadataUtils.getItemLocalPath(item));
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        }
    }
}
