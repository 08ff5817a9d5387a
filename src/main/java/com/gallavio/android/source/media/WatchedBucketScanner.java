package com.gallavio.android.source.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.source.AbstractSource;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.LogUtils;

import java.util.List;

/**
 * Imports the pictures and videos of the watched buckets from the media provider into a source,
 * within a byte budget: from Android Q on the buckets are matched by folder name, before by
 * bucket id.
 */
public class WatchedBucketScanner {

    private static final String TAG = "MediaScanner2";

    static final Uri[] COLLECTIONS = {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    };

    /** Column 1 is the file path, which ProviderItemImporter reads below Android Q. */
    static final String[] PROJECTION = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE
    };

    private final AbstractSource source;
    private final Context context;

    public WatchedBucketScanner(AbstractSource source, Context context) {
        this.source = source;
        this.context = context;
    }

    public boolean scanFolders(List<String> folders, ByteBudget budget) {
        return scan(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, folders, budget);
    }

    public boolean scanMediaTypes(List<Integer> bucketIds, ByteBudget budget) {
        return scan(MediaStore.Images.ImageColumns.BUCKET_ID, bucketIds, budget);
    }

    /**
     * True once every collection was read; false when the provider could not be queried.
     */
    private boolean scan(String column, List<?> values, ByteBudget budget) {
        if (values.isEmpty()) {
            return true;
        }
        StringBuilder selection = new StringBuilder(column).append(" IN (");
        String[] args = new String[values.size()];
        for (int i = 0; i < args.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(values.get(i));
        }
        selection.append(")");

        ProviderItemImporter importer = new ProviderItemImporter(source, new LocalItemHandler(source, context));
        try {
            for (Uri collection : COLLECTIONS) {
                Cursor cursor = context.getContentResolver().query(collection, PROJECTION,
                        selection.toString(), args, MediaStore.MediaColumns.DATE_ADDED + " DESC");
                if (cursor == null) {
                    continue;
                }
                try {
                    importer.importCursor(collection, cursor, budget);
                } finally {
                    cursor.close();
                }
            }
            return true;
        } catch (Exception e) {
            LogUtils.error(TAG, () -> "Cannot scan the media provider", e);
            return false;
        }
    }
}
