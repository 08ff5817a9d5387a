/*
 * Loads a thumbnail into a ThumbnailBitmapView, either by decoding files itself or by handing a
 * MediaItem to the view, and skips the work when the handle is no longer active.
 */
package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.BitmapUtils;
import com.gallavio.util.StringUtils;

import media.MediaItem;

public class ThumbnailLoader {


    public static void loadThumbnail(
        ThumbnailBitmapView thumbnailImageView,
        ThumbnailView.ThumbnailHandle handle,
        String filePath,
        String thumbnailPath) {

        if (StringUtils.isNullOrEmpty(filePath)) {
            return;
        }

        // A null handle skips this check.
        if ((handle != null) && !handle.isActive()) {
            return;
        }

        Bitmap itemThumbnail = decodeBitmap(filePath);
        if (itemThumbnail != null) {
            thumbnailImageView.setThumbnailBitmap(itemThumbnail, handle);
            // The main file's bitmap is set first, and only when the view says it is not enough is
            // the thumbnail path decoded and set as well. If the main file fails to decode, the
            // thumbnail path is not tried.
            if (!thumbnailImageView.tryShowThumbnail(itemThumbnail)){
                if (StringUtils.isNullOrEmpty(thumbnailPath)) {
                    return;
                }
                Bitmap backupThumbnail = decodeBitmap(thumbnailPath);
                if (backupThumbnail != null) {
                    thumbnailImageView.setThumbnailBitmap(backupThumbnail, handle);
                }
            }
        }
    }

    public static void loadThumbnailRequest(
            ThumbnailBitmapView thumbnailImageView,
            ThumbnailView.ThumbnailHandle handle,
            MediaItem mediaItem) {
        if (mediaItem == null) {
            return;
        }

        if ((handle != null) && !handle.isActive()) {
            return;
        }

        thumbnailImageView.setThumbnailImage(mediaItem, handle);
    }

    /**
     * Decodes the bitmap at the given path.
     */
    public static Bitmap decodeBitmap(String path) {
        return BitmapUtils.FileDecoder.decode(path);
    }


}
