package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.gallavio.zefiro.R;

/**
 * This extension of a picture thumbnail is used to display the cover of the
 * collaborative albums. It has no marks, no default border and does not take
 * into account the highlighted state.
 */
public class CollaborativeAlbumCoverThumbnail extends PictureThumbnail {

    /**
     * The marks are turned off right after the base constructor runs, so a cover never shows them.
     */
    public CollaborativeAlbumCoverThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwcollaborativealbumcover;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumb_imgcover;
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // Album covers ignore the highlighted state
    }

    /**
     * Returning null leaves the cover without a default border.
     */
    @Override
    protected Drawable loadDefaultBorder(Context context) {
        return null;
    }
}
