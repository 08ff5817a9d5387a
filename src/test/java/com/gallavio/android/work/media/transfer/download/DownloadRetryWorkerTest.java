package com.gallavio.android.work.media.transfer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import java.nio.file.Files;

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
            Long id = CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3});

            app.server.stop(); // an outage
            CloudPictures.save(app, id);
            SignedInApp.awaitWork(DownloadWorker.class.getName());
            assertFalse(CloudPictures.localFile(app, id).isFile());
            WorkInfo retry = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("DownloadRetryWork").get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, retry.getState());

            // The server is back; then the retry's delay ends and WorkManager runs it.
            app.server.start();
            DownloadRetryWorker worker = new DownloadRetryWorker(RuntimeEnvironment.getApplication(),
                    new WorkerParameters(retry.getId(), Data.EMPTY, retry.getTags(), new WorkerParameters.RuntimeExtras(),
                            1, 0, Runnable::run, null, null, null, null));
            assertEquals(ListenableWorker.Result.success(), worker.doWork());

            SignedInApp.await(() -> CloudPictures.localFile(app, id).isFile(), "the retried download");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(CloudPictures.localFile(app, id).toPath()));
        }
    }
}
