package com.gallavio.android.work.media.transfer.upload;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A failed upload is retried: the app enqueues UploadRetryWorker with a delay, and when it runs the
 * pending upload runs again and reaches the server. The first try fails because the server can't
 * be reached (an outage). The terms are accepted on the server beforehand: the app re-reads them
 * from there in the background while it uploads, so a flag set only locally would race with that
 * check.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadRetryWorkerTest {

    @Test
    public void aFailedUploadIsRetriedAfterTheDelay() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.server.stop();
            PickedDocuments.pick(Robolectric.buildActivity(DocsScreen.class).setup().get(), "notes.txt", "hello".getBytes());
            SignedInApp.awaitWork(UploadWorker.class.getName());
            assertEquals(0L, PickedDocuments.uploadStatus(app, "notes.txt"));
            WorkInfo retry = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("UploadRetryWork").get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, retry.getState());

            // The server is back; then the retry's delay ends and WorkManager runs it.
            app.server.start();
            UploadRetryWorker worker = new UploadRetryWorker(RuntimeEnvironment.getApplication(),
                    new WorkerParameters(retry.getId(), Data.EMPTY, retry.getTags(), new WorkerParameters.RuntimeExtras(),
                            1, 0, Runnable::run, null, null, null, null));
            assertEquals(ListenableWorker.Result.success(), worker.doWork());

            // It starts the upload work again: the item reaches the server ("U" = uploaded, 2).
            SignedInApp.await(() -> PickedDocuments.uploadStatus(app, "notes.txt") == 2L, "the retried upload");
        }
    }
}
