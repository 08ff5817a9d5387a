/*
 * Styles a file thumbnail as a colored tile with an icon chosen by the file's extension, instead
 * of loading a bitmap. createImageView inflates the layout named by getLayoutResourceId, keeps its
 * fixed image view and adds the layout on the UI thread. setThumbnailImage then posts
 * applyFileStyle, which tints one layer of that image view's LayerDrawable background and replaces
 * another. Subclasses change the look by overriding the two resource-id methods.
 */
package com.gallavio.android.mediatype.file;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.zefiro.R;

import media.MediaItem;

import app.screen.ScreenKey;

public class FileCoverThumbnailView extends MediaBaseThumbnailView {
    /**
     * Set in createImageView and used by applyFileStyle, which expects its background to be a
     * LayerDrawable.
     */
    private ImageView thumbnailImage;

    public FileCoverThumbnailView(Activity activity) {
        super(activity);
        // Marks are turned off for every instance, subclasses included.
        setMarksEnabled(false);
    }

    private static int getStrokeColor(Resources resources) {
        return ResourcesCompat.getColor(resources, R.color.file_thumbnail_stroke, null);
    }

    private void attachView(View fileThumbnailView) {
        addView(fileThumbnailView);
    }

    /**
     * Highlighting has no visual effect on this view.
     */
    @Override
    public void setHighlighted(boolean highlighted) {
    }

    /**
     * Left empty because the tile is drawn entirely by applyFileStyle, so no image is loaded.
     */
    @Override
    public void loadThumbnail(ThumbnailView.ThumbnailHandle handle) { }

    @Override
    public void setThumbnailImage(final MediaItem mediaItem, final ThumbnailView.ThumbnailHandle handle) {
        super.setThumbnailImage(mediaItem, handle);
        runOnUi(new Runnable() {
            public void run() {
                // Styling is skipped when a handle is given and reports it is no longer active, so
                // a stale request does not restyle the view.
                if (handle != null && !handle.isActive()) return;
                applyFileStyle(mediaItem.getName(), getResources(), getActivity());
            }
        });
    }

    protected void applyFileStyle(String fileName, Resources res, Activity activity) {
        // The extension is the text after the last dot: "backup.tar.gz" gives "gz", while "README"
        // and "notes." both give "".
        String extension = ""; final int ind = fileName.lastIndexOf('.');
        if (ind >= 0) { extension = fileName.substring(ind + 1); }
        int strokeColor = getStrokeColor(res);
        // getColorForExtension returns a color resource id, which is resolved here; SRC_IN tinting
        // colors only the indicator layer's own shape.
        int color = ResourcesCompat.getColor(res,
                AppInitializer.getInstanceCompat(activity).getCustomization().getColorForExtension(extension), null);
        LayerDrawable lr = (LayerDrawable) thumbnailImage.getBackground();
        lr.findDrawableByLayerId(R.id.file_color_indicator).setColorFilter(
                color, PorterDuff.Mode.SRC_IN);
        // With no icon for the extension, the icon layer keeps the drawable it already has.
        ScreenKey drawable = Controller.getInstance().getCustomization().getIconForExtension(extension);
        if (drawable != null) {
            // The icon resource must be a BitmapDrawable; it is centered and tinted with the
            // stroke color.
            BitmapDrawable icon = (BitmapDrawable) ResourcesCompat.getDrawable(res, (Integer)drawable.getValue(), null);
            icon.setGravity(Gravity.CENTER);
            icon.setColorFilter(strokeColor, PorterDuff.Mode.SRC_IN);
            // Re-apply the background when the icon layer could not be replaced
            if (!lr.setDrawableByLayerId(R.id.file_thumbnail_icon, icon)) {
                thumbnailImage.setBackground(lr);
            }
        }
    }

    @Override
    protected ImageView createImageView(Activity thumbnailHandler) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; the layout is attached later on the UI thread, while
        // thumbnailImage is returned at once.
        View thumbnailView = inflater.inflate(getLayoutResourceId(), null);
        thumbnailImage = (ImageView) thumbnailView.findViewById(getThumbnailFixedImageResourceId());
        thumbnailHandler.runOnUiThread(() -> attachView(thumbnailView));
        return thumbnailImage;
    }

    @Override
    protected int getPlaceHolderResourceId() { return 0; }

    @Override
    protected Bitmap loadProviderBitmap(long mediaItemId) { return null; }

    protected int getLayoutResourceId() { return R.layout.vwfilelabelcover; }

    protected int getThumbnailFixedImageResourceId() { return R.id.filethumb_imgcover; }
}
