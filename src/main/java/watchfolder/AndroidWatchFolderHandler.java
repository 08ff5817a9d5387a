/*
 * Turns enabling a watch-folder bucket into an import. The Completable first queries MediaStore
 * for the bucket's image and video ids, then passes their content URIs to a LocalItemHandler for
 * source 2048. The import's result is discarded, and the Completable completes once the import
 * succeeds.
 */
package watchfolder;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.WatchFolderHandler;
import com.gallavio.storage.LocalItemHandler;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * The Android watch folders: enabling a bucket imports the pictures and videos the MediaStore
 * holds in that bucket into the gallery source (2048) as automatic uploads.
 */
public class AndroidWatchFolderHandler extends WatchFolderHandler {

    private final Context context;

    public AndroidWatchFolderHandler(Context context) {
        this.context = context;
    }

    @Override
    protected Completable createBucketCompletable(int bucket) {
        // fromCallable defers the MediaStore queries until subscription, so they run on the
        // caller's scheduler; a failed query errors the Completable.
        return Single.fromCallable(() -> queryBucket(bucket))
                .flatMap(uris -> new LocalItemHandler(Controller.getInstance().getConnector().getSourceById(2048), context)
                        .importUris(uris, LocalItemHandler.OperationType.Auto, LocalItemHandler.getDefaultTransformer()))
                .ignoreElement();
    }

    private List<Uri> queryBucket(int bucket) {
        // Images come before videos; an empty bucket still passes an empty list to importUris.
        List<Uri> uris = new ArrayList<>();
        addBucketItems(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucket, uris);
        addBucketItems(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, bucket, uris);
        return uris;
    }

    private void addBucketItems(Uri collection, int bucket, List<Uri> uris) {
        // A null cursor from the resolver adds nothing, and try-with-resources closes a non-null
        // one.
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID}, "bucket_id = ?",
                new String[]{String.valueOf(bucket)}, null)) {
            while (cursor != null && cursor.moveToNext()) {
                // Example: row id 42 in the images collection becomes EXTERNAL_CONTENT_URI with
                // "/42" appended.
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
            }
        }
    }
}
