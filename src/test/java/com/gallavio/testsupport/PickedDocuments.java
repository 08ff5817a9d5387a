package com.gallavio.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The document picker's side: serves a file of the cache folder with a document's columns, as another app
 * does when the user picks a document to upload from the docs screen.
 */
public class PickedDocuments extends ContentProvider {

    public static final int UPLOAD_NOTIFICATION = 987450;

    private static final String NO_PATH = "nopath";

    /** Makes content://picked.documents/ answer. */
    public static void register() {
        Robolectric.buildContentProvider(PickedDocuments.class).create("picked.documents");
    }

    /** The user has accepted the terms (a profile property on the server, which the app checks before it uploads). */
    public static void acceptTerms(SignedInApp app) throws Exception {
        app.post("profile/properties?action=set",
                "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
    }

    /** The docs screen's Upload, and the document name (with content) picked in the other app. */
    public static Uri pick(Activity docsScreen, String name, byte[] content) throws Exception {
        return pick(docsScreen, Uri.parse("content://picked.documents/" + name), content);
    }

    /** As pick, from a provider that gives the document no file path (no _data). */
    public static Uri pickWithoutPath(Activity docsScreen, String name, byte[] content) throws Exception {
        return pick(docsScreen, Uri.parse("content://picked.documents/" + NO_PATH + "/" + name), content);
    }

    private static Uri pick(Activity docsScreen, Uri uri, byte[] content) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), uri.getLastPathSegment()).toPath(), content);
        assertTrue(ScreenMenu.choose(docsScreen, R.id.menuid_fullsource_upload));
        Intent picker = shadowOf(docsScreen).getNextStartedActivityForResult().intent;
        shadowOf(docsScreen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    /** The files source's upload_content_status of the named document (2: uploaded). */
    public static long uploadStatus(SignedInApp app, String name) {
        StorageRecord item = MediaMetadataUtils.findItemByName(name, app.controller().getConnector().getSourceById(256).getActiveTable());
        return item.getLong(item.getColumnIndex("upload_content_status"));
    }

    /** The title of the upload notification shown, or null. */
    public static String uploadNotificationTitle() {
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(UPLOAD_NOTIFICATION);
        return shown == null ? null : String.valueOf(shadowOf(shown).getContentTitle());
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        Map<String, Object> columns = new HashMap<>(Map.of(OpenableColumns.DISPLAY_NAME, uri.getLastPathSegment(),
                "mime_type", "text/plain", OpenableColumns.SIZE, file(uri).length()));
        columns.put("_data", NO_PATH.equals(uri.getPathSegments().get(0)) ? null : file(uri).getPath());
        String[] shown = projection == null ? columns.keySet().toArray(new String[0]) : projection; // null: every column
        MatrixCursor cursor = new MatrixCursor(shown);
        cursor.addRow(Arrays.stream(shown).map(columns::get).toArray());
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
