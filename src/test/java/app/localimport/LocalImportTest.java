package app.localimport;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.work.WorkInfo;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A document the user picks on the documents screen (DocsScreen, ImportViewModel, LocalItemHandler)
 * becomes a row of the files source, queued for upload: the upload trigger runs UploadWorker. So does
 * one from a provider that gives it no file path.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalImportTest {

    @Test
    public void aPickedDocumentIsImportedAndQueuedForUpload() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Uri uri = PickedDocuments.pick(Robolectric.buildActivity(DocsScreen.class).setup().get(), "notes.txt", "hello".getBytes());
            Uri pathless = PickedDocuments.pickWithoutPath(Robolectric.buildActivity(DocsScreen.class).setup().get(), "memo.txt", "hi".getBytes());

            // The second document's upload may replace the first's ended work (one unique work, KEEP).
            SignedInApp.await(() -> EnqueuedWork.tagged(UploadWorker.class.getName()).stream()
                    .anyMatch(work -> work.getState() == WorkInfo.State.SUCCEEDED), "an upload work succeeded");
            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            StorageRecord item = MediaMetadataUtils.findItemByName("notes.txt", files);
            assertEquals(uri.toString(), item.getString(item.getColumnIndex("item_uri")));
            assertEquals(5L, item.getLong(item.getColumnIndex("size")));
            SignedInApp.await(() -> MediaMetadataUtils.findItemByName("memo.txt", files) != null, "the path-less document imported");
            StorageRecord memo = MediaMetadataUtils.findItemByName("memo.txt", files);
            assertEquals(pathless.toString(), memo.getString(memo.getColumnIndex("item_uri")));
        }
    }
}
