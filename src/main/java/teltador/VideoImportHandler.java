/*
 * Imports rows of the external MediaStore video collection with the same rule as the image
 * handler. A new video is accepted only after the source list's first scan has finished and only
 * when its bucket is reported as watched; from Q on, the relative path and bucket display name are
 * passed too. It uses a matching projection and the same plugin id, so videos go into the same
 * media source as images. It differs only in raising the age below which an invalid row causes a
 * reschedule rather than a skip.
 */
package teltador;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

import java.util.concurrent.TimeUnit;

public class VideoImportHandler extends TeltaDorHandler {
    @SuppressWarnings("deprecation")
    public static final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public VideoImportHandler(Context context, Controller controller) {
        super(context, controller);
    }

    @Override
    protected boolean isIncluded(Cursor cursor) {
        // Until the first scan is done, no new video is admitted; changed rows still reach the
        // item handler, but with new items disallowed.
        if (!this.controller.getSourceList().isFirstScanDone()) {
            return false;
        }

        String relativePath = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            relativePath = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.RELATIVE_PATH));
        }
        Integer bucketId = cursor.getInt(
                cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));

        String bucketName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bucketName = cursor.getString(cursor.getColumnIndex(
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
        }

        return this.controller.getSourceList()
                .isWatched(bucketId, bucketName, relativePath);
    }

    @Override
    protected long getTroubleThreshold() {
        // The base class's isOld compares this with the row's age in milliseconds. A zero-size
        // video added 30 minutes ago is under this one hour limit, so the run stops and asks to be
        // rescheduled; with the base class's one minute it would be skipped.
        return TimeUnit.HOURS.toMillis(1L);
    }

    @Override
    protected String[] getProjection() {
        // Below Q, the relative path and bucket display name are not projected, matching
        // isIncluded, which reads them only from Q on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.RELATIVE_PATH,
                    MediaStore.Video.VideoColumns.DATA
            };
        } else {
            return new String[]{
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.DATA
            };
        }
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

    @Override
    protected int getPluginId() {
        // This is the same id as the image handler's, so getMediaSource returns the same sync
        // source for both.
        return 2048;
    }
}
