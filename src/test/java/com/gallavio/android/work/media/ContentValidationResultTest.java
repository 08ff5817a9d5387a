/*
 * Checks both results ContentValidationWorker can return. The server's scan is held while the
 * upload is refreshed into the gallery and validation work is enqueued, and the first direct run
 * returns retry. Once the scan is released and the server lists the picture as "U", a second run
 * of the same enqueued work returns success.
 */
package com.gallavio.android.work.media;

import static org.junit.Assert.assertEquals;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import app.platform.ServiceLocator;

import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What ContentValidationWorker tells WorkManager: while the server still scans an upload ("V")
 * the work is retried later; once every upload is validated the work has succeeded.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentValidationResultTest {

    @Test
    public void retriesWhileTheServerScansAndSucceedsWhenDone() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("vic")) {
            // While the scan is held, the upload stays in the validating state that makes the
            // worker answer retry.
            app.server.scansHeld = true; // the server scans it until the test lets the scan end
            app.upload("picture", "dunes.jpg", "image/jpeg", new byte[768 * 1024]);
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            ServiceLocator.getContentValidationScheduler().onProgress(2048);
            // Enqueuing happens asynchronously, so the test polls until the tagged work appears
            // before building a worker from it.
            SignedInApp.await(() -> !validationWork().isEmpty(), "enqueued validation");

            // run() calls doWork directly on the test thread, so the assertion sees the worker's
            // own Result and not a WorkManager state.
            assertEquals(ListenableWorker.Result.retry(), run());

            app.server.scansHeld = false;
            // Without this wait the second run could still see the scan in progress and return
            // retry again.
            SignedInApp.await(() -> serverSays(app, "\"status\":\"U\""), "server validation");
            assertEquals(ListenableWorker.Result.success(), run());
        }
    }

    private static List<WorkInfo> validationWork() {
        return EnqueuedWork.tagged("ContentValidationWork");
    }

    private static ListenableWorker.Result run() throws Exception {
        return EnqueuedWork.<ContentValidationWorker>worker(validationWork().get(0)).doWork();
    }

    private static boolean serverSays(SignedInApp app, String text) {
        // app.get throws a checked IOException; wrapping it lets the helper be called inside a
        // lambda.
        try {
            return app.get("media/picture?action=get").contains(text);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
