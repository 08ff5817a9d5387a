package com.gallavio.android.work.media.transfer.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.work.WorkInfo;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The user has accepted the terms (a profile property on the server, which the app checks
            // before it uploads) and given an email, without which the app uploads nothing.
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            PickedDocuments.pick(Robolectric.buildActivity(DocsScreen.class).setup().get(), "notes.txt", "hello".getBytes());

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
