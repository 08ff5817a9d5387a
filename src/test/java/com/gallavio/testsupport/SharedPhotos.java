package com.gallavio.testsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support (not a test): another app's content provider (authority "shared.photos") sharing
 * JPEG pictures of the cache folder, as a messaging or gallery app shares them: it answers their
 * name, size and type and opens them, but gives no file path (no _data column).
 */
public class SharedPhotos extends ContentProvider {

    public static final String AUTHORITY = "shared.photos";

    /** Makes content://shared.photos/ answer. */
    public static void register() {
        Robolectric.buildContentProvider(SharedPhotos.class).create(AUTHORITY);
    }

    /** A picture of the size the other app shares under the name; its content URI. */
    public static Uri add(String name, int width, int height) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(),
                CloudPictures.image("jpg", width, height));
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Map<String, Object> values = new HashMap<>();
        values.put(OpenableColumns.DISPLAY_NAME, uri.getLastPathSegment());
        values.put(OpenableColumns.SIZE, file(uri).length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(Arrays.stream(columns).map(values::get).toArray());
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
