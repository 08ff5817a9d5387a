package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.gallavio.android.source.media.ThumbnailItemView;
import com.gallavio.zefiro.R;

/**
 * This class implements a portion of the graphical user interface for a
 * GridView, i.e. a single thumbnail. The layout is defined in this class also.
 */
public class PictureThumbnail extends ThumbnailItemView {

    public PictureThumbnail(Activity activity) {
        super(activity);
    }

    @Override
    protected Bitmap loadProviderBitmap(long itemId) {
        // Uses the MediaStore MINI_KIND thumbnail for the item id. The result may be null if the
        // provider has none.
        return MediaStore.Images.Thumbnails.getThumbnail(getContext().getContentResolver(),
                itemId,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vwpicturethumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.picturethumbnail_imgthumb;
    }

    @Override
    protected int getSelectedOverlayLayout() {
        return R.layout.vwthumbnailselectedoverlaygallery;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        // A resource id of 0 is never valid on Android, so pictures get no placeholder.
        return 0;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }
}
