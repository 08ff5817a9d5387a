package com.gallavio.android.activities.view;

import android.graphics.Bitmap;

import com.gallavio.client.ui.view.ThumbnailView;

/**
 * ThumbnailLoader calls setThumbnailBitmap first and then tryShowThumbnail. A false result from
 * tryShowThumbnail makes it try a second image.
 */
public interface ThumbnailBitmapView extends ThumbnailView {
    /**
     * Shows the given thumbnail.
     * 
     * @param thumbnail the thumbnail bitmap
     * @param onlyMiniature true if the given thumbnail is a miniature, false
     * otherwise
     * @param handle The reference of the thumbnail handle being loaded
     */
    public void showThumbnail(Bitmap thumbnail, boolean onlyMiniature, ThumbnailHandle handle);

    /**
     * Tries to show the given thumbnail.
     *
     * @param thumbnail the thumbnail bitmap
     * @return true if the given thumbnail is enough for the view, false if another
     * thumbnail is needed.
     */
    public boolean tryShowThumbnail(Bitmap thumbnail);

    /**
     * Sets the given thumbnail for the given handle.
     *
     * @param thumbnail the thumbnail to set
     * @param handle The reference of the thumbnail handle being loaded
     */
    public void setThumbnailBitmap(Bitmap thumbnail, ThumbnailHandle handle);
}
