package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.widget.ImageView;

import com.gallavio.android.mediatype.picture.PictureVideoMosaicThumbnail;

/**
 * This is a video thumbnail that doesn't show the play button.
 */
public class VideoHiddenPlayThumbnail extends PictureVideoMosaicThumbnail {

    /**
     * The marks are off, and the play button is hidden whenever the image view is built.
     */
    public VideoHiddenPlayThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
    }

    @Override
    protected ImageView createImageView(Activity activity) {
        ImageView imageView = super.createImageView(activity);

        // Hide the play button
        updatePlayButton(true);

        return imageView;
    }
}
