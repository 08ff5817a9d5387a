/*
 * Shows a set image or, when there is none, a placeholder bitmap. The hasImage flag picks which of
 * two content modes sets the scale type. Each setter that changes the image or a mode calls
 * applyScale again. A mask type of 1 clips the view to an oval of its current size. A white border
 * of a chosen width can be drawn over whatever is showing.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.altarel.util.URL;

/**
 * An image view that shows a placeholder until its image is set. Content modes: 1 fits the image
 * inside the view, 2 fills the view (cropping), 0 stretches it. Mask type 1 clips to a circle.
 */
public class ImageView extends AppCompatImageView {

    /**
     * Content mode when an image is set: 1 is fit inside, 2 is crop to fill, and any other value
     * stretches.
     */
    private int contentMode;
    private int placeholderContentMode;
    /**
     * Shown whenever hasImage is false. It is kept so that setImage(null) and setImageURL(null)
     * can show it again.
     */
    private Bitmap placeholder;
    /**
     * Decides whether contentMode or placeholderContentMode is applied.
     */
    private boolean hasImage;
    private int borderWidth;

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setContentMode(int mode) {
        contentMode = mode;
        applyScale();
    }

    public void setPlaceholderContentMode(int mode) {
        placeholderContentMode = mode;
        applyScale();
    }

    public void setMaskType(int maskType) {
        if (maskType == 1) {
            // The outline is read at the view's current size, so the oval follows size changes.
            // Setting it alone does not clip without setClipToOutline(true).
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            setClipToOutline(true);
        } else {
            // Other mask types keep the provider but turn clipping off, so the view draws as a
            // full rectangle.
            setClipToOutline(false);
        }
    }

    public void setImage(Bitmap image) {
        hasImage = image != null;
        // A null image falls back to the placeholder and its content mode.
        setImageBitmap(hasImage ? image : placeholder);
        applyScale();
    }

    public void setImageURL(URL url) {
        hasImage = url != null;
        if (hasImage) {
            setImageURI(Uri.parse(url.toString()));
        } else {
            setImageBitmap(placeholder);
        }
        applyScale();
    }

    @Override
    public void setImageResource(int resId) {
        // A resource id of 0 counts as no image, so placeholderContentMode decides the scale.
        hasImage = resId != 0;
        super.setImageResource(resId);
        applyScale();
    }

    public void setPlaceholderImage(Bitmap image) {
        placeholder = image;
        // The new placeholder replaces the drawable only while no real image is showing.
        if (!hasImage) {
            setImageBitmap(image);
            applyScale();
        }
    }

    private void applyScale() {
        int mode = hasImage ? contentMode : placeholderContentMode;
        // For example, mode 2 gives CENTER_CROP, and modes 0 or 3 both give FIT_XY.
        setScaleType(mode == 1 ? ScaleType.FIT_CENTER : mode == 2 ? ScaleType.CENTER_CROP : ScaleType.FIT_XY);
    }

    public void setPlaceholderBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /** Drops the image: the placeholder shows (a recycled grid cell). */
    public void clear() {
        setImage(null);
    }

    /** A white frame of that width (px) drawn over the image; 0 draws none. */
    public void setBorderWidth(int width) {
        borderWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderWidth > 0) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so insetting by half the width keeps the whole
            // border inside the view. A 4 px border is drawn on a rect from 2 to width - 2 and
            // covers pixels 0 to 4.
            canvas.drawRect(borderWidth / 2f, borderWidth / 2f, getWidth() - borderWidth / 2f, getHeight() - borderWidth / 2f, paint);
        }
    }
}
