package com.gallavio.android.work.media.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;

import app.localimport.LocalImportTest;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A document the user picks on the documents screen is imported, the upload trigger enqueues
 * UploadWorker and the document reaches the server: the local row gets the server's id and the
 * uploaded status.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadWorkerTest {

    @Test
    public void aPickedDocumentReachesTheServer() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(LocalImportTest.PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The user has accepted the terms (a profile property on the server, which the app checks
            // before it uploads) and given an email, without which the app uploads nothing.
            app.post("profile/properties?action=set",
                    "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
            app.controller().getConfiguration().setEmailRequestPending(false);
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt").toPath(), "hello".getBytes());
            Uri uri = Uri.parse("content://picked.documents/notes.txt");

            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            shadowOf(screen.get()).clickMenuItem(R.id.menuid_fullsource_upload);
            Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

            List<WorkInfo> works = SignedInApp.awaitWork(UploadWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            // The server took the content ("U" = uploaded) and gave the item its id.
            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            StorageRecord item = MediaMetadataUtils.findItemByName("notes.txt", files);
            assertEquals(2L, item.getLong(item.getColumnIndex("upload_content_status")));
            assertFalse(item.getString(item.getColumnIndex("guid")).isEmpty());
        }
    }
}
