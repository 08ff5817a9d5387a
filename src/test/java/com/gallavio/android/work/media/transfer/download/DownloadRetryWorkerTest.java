package com.gallavio.android.work.media.transfer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A failed download is retried: the user saves a cloud picture while the server is unreachable, the
 * download fails and the app enqueues DownloadRetryWorker with a delay. Once the server is back and
 * the retry runs, the picture's bytes land in a file on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRetryWorkerTest {

    @Test
    public void aFailedDownloadIsRetriedAfterTheDelay() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String guid = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            Long id = MediaMetadataUtils.findIdByGuid(guid, gallery.getActiveTable());

            app.server.stop(); // an outage
            new SaveItemsHandler(gallery, app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);
            SignedInApp.awaitWork(DownloadWorker.class.getName());
            assertFalse(localFile(gallery, id).isFile());
            WorkInfo retry = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("DownloadRetryWork").get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, retry.getState());

            // The server is back; then the retry's delay ends and WorkManager runs it.
            app.server.start();
            DownloadRetryWorker worker = new DownloadRetryWorker(RuntimeEnvironment.getApplication(),
                    new WorkerParameters(retry.getId(), Data.EMPTY, retry.getTags(), new WorkerParameters.RuntimeExtras(),
                            1, 0, Runnable::run, null, null, null, null));
            assertEquals(ListenableWorker.Result.success(), worker.doWork());

            SignedInApp.await(() -> localFile(gallery, id).isFile(), "the retried download");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(localFile(gallery, id).toPath()));
        }
    }

    private static File localFile(RefreshablePlugin gallery, Long id) {
        StorageRecord item = MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable());
        return new File(String.valueOf(MediaMetadataUtils.getItemLocalPath(item)));
    }
}
