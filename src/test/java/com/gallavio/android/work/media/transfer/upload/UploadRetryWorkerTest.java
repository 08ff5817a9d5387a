package com.gallavio.android.work.media.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import app.localimport.LocalImportTest;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A failed upload is retried: the app enqueues UploadRetryWorker with a delay, and when it runs the
 * pending upload runs again and reaches the server. The first try fails because the signed-in user
 * has given no email yet (the sign-in marks it pending; the app uploads nothing without one). The
 * terms are accepted on the server beforehand: the app re-reads them from there in the background
 * while it uploads, so a flag set only locally would race with that check.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadRetryWorkerTest {

    @Test
    public void aFailedUploadIsRetriedAfterTheDelay() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(LocalImportTest.PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.post("profile/properties?action=set",
                    "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
            assertTrue(app.controller().getConfiguration().isEmailRequestPending());
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt").toPath(), "hello".getBytes());
            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            shadowOf(screen.get()).clickMenuItem(R.id.menuid_fullsource_upload);
            Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://picked.documents/notes.txt")));
            SignedInApp.awaitWork(UploadWorker.class.getName());
            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            assertEquals(0L, uploadStatus(files));
            WorkInfo retry = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag("UploadRetryWork").get().get(0);
            assertEquals(WorkInfo.State.ENQUEUED, retry.getState());

            // The user gives the email; then the retry's delay ends and WorkManager runs it.
            app.controller().getConfiguration().setEmailRequestPending(false);
            UploadRetryWorker worker = new UploadRetryWorker(RuntimeEnvironment.getApplication(),
                    new WorkerParameters(retry.getId(), Data.EMPTY, retry.getTags(), new WorkerParameters.RuntimeExtras(),
                            1, 0, Runnable::run, null, null, null, null));
            assertEquals(ListenableWorker.Result.success(), worker.doWork());

            // It starts the upload work again: the item reaches the server ("U" = uploaded, 2).
            SignedInApp.await(() -> uploadStatus(files) == 2L, "the retried upload");
        }
    }

    private static long uploadStatus(Table files) {
        StorageRecord item = MediaMetadataUtils.findItemByName("notes.txt", files);
        return item.getLong(item.getColumnIndex("upload_content_status"));
    }
}
