/*
 * Builds the watch-folder picker's list of sources from MediaStore. fetchSources queries the image
 * collection and then the video collection, and wraps each result as a LabelGroup, with images
 * first. queryBuckets reads one row per media file, so a bucket shows up once for each file it
 * holds; only its first entry is kept.
 */
package app.source;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.source.SortedItemsLoader;
import com.gallavio.client.source.WatchFolderHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import labelmodel.LabelEntry;
import labelmodel.LabelGroup;

/**
 * The device's media folders (MediaStore buckets) to pick watch folders from: one group for the
 * picture buckets, one for the video buckets, each bucket as its id and display name.
 */
public class MediaSourceLoader extends SortedItemsLoader {

    private final Context context;

    public MediaSourceLoader(WatchFolderHandler watchFolderHandler, Context context) {
        super(watchFolderHandler);
        this.context = context;
    }

    @Override
    protected Vector<LabelGroup> fetchSources() {
        Vector<LabelGroup> groups = new Vector<>();
        groups.add(new LabelGroup(queryBuckets(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)));
        groups.add(new LabelGroup(queryBuckets(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
        return groups;
    }

    private List<LabelEntry> queryBuckets(Uri collection) {
        List<LabelEntry> buckets = new ArrayList<>();
        // If query returns null, the loop guard gives an empty list, and try-with-resources skips
        // closing a null cursor.
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[]{"bucket_id", "bucket_display_name"}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // The column indexes follow the projection: 0 is bucket_id and 1 is
                // bucket_display_name.
                LabelEntry bucket = new LabelEntry(cursor.getInt(0), cursor.getString(1));
                // contains compares entries with LabelEntry's equals, so buckets stay in the order
                // they were first seen.
                if (!buckets.contains(bucket)) {
                    buckets.add(bucket);
                }
            }
        }
        return buckets;
    }
}
