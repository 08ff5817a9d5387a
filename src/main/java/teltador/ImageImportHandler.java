/*
 * Imports rows of the external MediaStore images collection by giving the base class its
 * collection URI, its column list and the rule for which new images may be added. A new image is
 * accepted only after the source list's first scan has finished, and only when the source list
 * reports it as watched. On Android Q and later the rule also passes the relative path and bucket
 * display name; older releases neither project nor read these columns.
 */
package teltador;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

public class ImageImportHandler extends TeltaDorHandler {
    @SuppressWarnings("deprecation")
    public static final Uri contentUri =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public ImageImportHandler(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected boolean isIncluded(Cursor cursor) {
        // Until the first scan is done every new image is refused; rows handled as changes still
        // reach the item handler, but with new items disallowed.
        if (!this.controller.getSourceList().isFirstScanDone()) {
            return false;
        }

        String relativePath = null;
        // RELATIVE_PATH and BUCKET_DISPLAY_NAME are projected only from Q on, so below Q isWatched
        // receives null for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            relativePath = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.RELATIVE_PATH));
        }
        Integer bucketId = cursor.getInt(
                cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));

        String bucketName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bucketName = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        }

        return this.controller.getSourceList()
                .isWatched(bucketId, bucketName, relativePath);
    }

    @Override
    protected String[] getProjection() {
        // Both branches must keep SIZE, DATA, _ID, DATE_ADDED and DATE_MODIFIED, because the base
        // class reads them from every row. The Q-only columns appear only where isIncluded reads
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.RELATIVE_PATH,
                    MediaStore.Images.ImageColumns.DATA
            };
        } else {
            return new String[]{
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA
            };
        }
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected int getPluginId() {
        // The base class passes this id to the connector to look up the media source that imported
        // images go into.
        return 2048;
    }
}
