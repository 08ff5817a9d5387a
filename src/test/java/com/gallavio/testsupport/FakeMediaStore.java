package com.gallavio.testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Test support (not a test): the device's media provider (authority "media") as a test fills it,
 * one row per added file, answering queries on a collection or an item URI and opening the file.
 * <pre>FakeMediaStore store = FakeMediaStore.install(); store.add(Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", millis);</pre>
 */
public class FakeMediaStore extends ContentProvider {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public static FakeMediaStore install() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    public void add(Uri collection, File file, String mime, long takenMillis) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("collection", collection.toString());
        row.put(MediaStore.MediaColumns._ID, (long) rows.size() + 1);
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, takenMillis);
        row.put(MediaStore.MediaColumns.DATE_ADDED, takenMillis / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, takenMillis / 1000);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        rows.add(row);
    }

    /** Gives the last added row another file date (DATE_MODIFIED, in seconds), as a copied file keeps its own. */
    public void modifiedAt(long modifiedSeconds) {
        rows.get(rows.size() - 1).put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
    }

    /** As add, for a file in the named folder of the device (its media store bucket). */
    public void add(Uri collection, File file, String mime, long takenMillis, String folder) {
        add(collection, file, mime, takenMillis);
        Map<String, Object> row = rows.get(rows.size() - 1);
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/" + folder + "/");
        row.put(MediaStore.MediaColumns.BUCKET_ID, ("/storage/emulated/0/DCIM/" + folder).toLowerCase().hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, folder);
    }

    /** Puts the last added row (a song) in a genre of this name: a row of the provider's genres, and the same row among the song's own genres. */
    public void inGenre(String name) {
        Map<String, Object> genre = new LinkedHashMap<>();
        genre.put("collection", MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString());
        genre.put(MediaStore.Audio.Genres._ID, (long) rows.size() + 1);
        genre.put(MediaStore.Audio.Genres.NAME, name);
        Map<String, Object> ofSong = new LinkedHashMap<>(genre);
        ofSong.put("collection", MediaStore.Audio.Genres.getContentUriForAudioId("external",
                ((Long) rows.get(rows.size() - 1).get(MediaStore.MediaColumns._ID)).intValue()).toString());
        rows.add(genre);
        rows.add(ofSong);
    }

    private List<Map<String, Object>> matching(Uri uri) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Uri collection = Uri.parse((String) row.get("collection"));
            if (uri.equals(collection) || uri.equals(ContentUris.withAppendedId(collection,
                    (Long) row.get(MediaStore.MediaColumns._ID)))) {
                found.add(row);
            }
        }
        return found;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<Map<String, Object>> found = matching(uri);
        String[] columns = projection != null ? projection
                : rows.isEmpty() ? new String[0] : rows.get(0).keySet().toArray(new String[0]);
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Map<String, Object> row : found) {
            if (!isSelected(row, selection, args)) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Applies a selection of "column > ?" terms joined by OR (the auto import's date cutoff); any other is not filtered. */
    private static boolean isSelected(Map<String, Object> row, String selection, String[] args) {
        if (selection == null || !selection.matches("\\w+ > \\?( OR \\w+ > \\?)*")) {
            return true;
        }
        String[] terms = selection.split(" OR ");
        for (int i = 0; i < terms.length; i++) {
            Object value = row.get(terms[i].split(" ")[0]);
            if (value instanceof Number && ((Number) value).longValue() > Long.parseLong(args[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Map<String, Object>> found = matching(uri);
        if (found.isEmpty()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File((String) found.get(0).get(MediaStore.MediaColumns.DATA)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        List<Map<String, Object>> found = matching(uri);
        return found.isEmpty() ? null : (String) found.get(0).get(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
