package app.localimport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.work.WorkInfo;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A document the user picks on the documents screen (DocsScreen, ImportViewModel, LocalItemHandler)
 * becomes a row of the files source, queued for upload: the upload trigger runs UploadWorker.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalImportTest {

    @Test
    public void aPickedDocumentIsImportedAndQueuedForUpload() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt").toPath(), "hello".getBytes());
            Uri uri = Uri.parse("content://picked.documents/notes.txt");

            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            shadowOf(screen.get()).clickMenuItem(R.id.menuid_fullsource_upload);
            Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));

            List<WorkInfo> works = SignedInApp.awaitWork(UploadWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            StorageRecord item = MediaMetadataUtils.findItemByName("notes.txt", files);
            assertEquals(uri.toString(), item.getString(item.getColumnIndex("item_uri")));
            assertEquals(5L, item.getLong(item.getColumnIndex("size")));
        }
    }

    /** The document picker's side: serves a file of the cache folder with a document's columns. */
    public static class PickedDocuments extends ContentProvider {

        private File file(Uri uri) {
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Map<String, Object> columns = Map.of(OpenableColumns.DISPLAY_NAME, uri.getLastPathSegment(),
                    "mime_type", "text/plain", OpenableColumns.SIZE, file(uri).length(), "_data", file(uri).getPath());
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(Arrays.stream(projection).map(columns::get).toArray());
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "text/plain"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
