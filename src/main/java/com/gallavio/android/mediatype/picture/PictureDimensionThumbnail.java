package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.widget.FrameLayout;

import app.platform.ServiceLocator;

import com.gallavio.util.Dimension;

public class PictureDimensionThumbnail extends PictureThumbnail {

    /**
     * Marks are disabled, and the layout size comes from getDimension(). Subclasses can change the
     * size by overriding that method.
     */
    public PictureDimensionThumbnail(Activity activity) {
        super(activity);
        setMarksEnabled(false);
        Dimension dim = getDimension();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dim.getWidth(), dim.getHeight());
        setLayoutParams(lp);
    }

    /**
     * Return the dimension in pixels used for the layout of this thumbnail.
     * @return Dimension containing the width and height.
     */
    protected Dimension getDimension() {
        return ServiceLocator.getUtils().getThumbnailSize();
    }
}
