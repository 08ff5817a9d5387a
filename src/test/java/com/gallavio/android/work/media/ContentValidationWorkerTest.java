package com.gallavio.android.work.media;

import static org.junit.Assert.assertEquals;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.testsupport.SignedInApp;

import java.util.List;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Content validation: a picture whose content the server is still scanning ("V") is listed as
 * validating (4). The app then enqueues ContentValidationWorker (as SingleContentValidation does
 * when its own polling ends); WorkManager would start it 10 s of real time later, so the test
 * builds the enqueued work's worker with its input, as WorkManager does, and runs it: it asks the
 * server and records the validated picture as uploaded (2).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentValidationWorkerTest {

    @Test
    public void theWorkerRecordsAValidatedUpload() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("vera")) {
            app.server.scansHeld = true; // the server scans it until the test lets the scan end
            app.upload("picture", "beach.jpg", "image/jpeg", new byte[768 * 1024]);
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            assertEquals(List.of("beach.jpg 4"), SignedInApp.rows(gallery.getActiveTable(), "name", "upload_content_status"));

            app.server.scansHeld = false;
            SignedInApp.await(() -> serverSays(app, "\"status\":\"U\""), "server validation");
            ServiceLocator.getContentValidationScheduler().onProgress(2048);
            SignedInApp.await(() -> !validationWork().isEmpty(), "enqueued validation");
            runEnqueued(validationWork().get(0));

            assertEquals(List.of("beach.jpg 2"), SignedInApp.rows(gallery.getActiveTable(), "name", "upload_content_status"));
        }
    }

    private static List<WorkInfo> validationWork() {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("ContentValidationWork").get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the enqueued work's worker through WorkManager's factory with its input, and runs it. */
    private static ListenableWorker.Result runEnqueued(WorkInfo work) throws Exception {
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(RuntimeEnvironment.getApplication());
        WorkSpec spec = Executors.newSingleThreadExecutor()
                .submit(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
        WorkerParameters parameters = new WorkerParameters(work.getId(), spec.input, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(),
                workManager.getWorkTaskExecutor(), workManager.getConfiguration().getWorkerFactory(), null, null);
        ContentValidationWorker worker = (ContentValidationWorker) workManager.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), spec.workerClassName, parameters);
        return worker.doWork();
    }

    private static boolean serverSays(SignedInApp app, String text) {
        try {
            return app.get("media/picture?action=get").contains(text);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
