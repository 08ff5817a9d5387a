package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * A {@link SubsamplingScaleImageView} that forwards clicks to a single tap listener.
 * See {@link #setSingleTapListener(SingleTapListener)}.
 */
public class GallavioSubsamplingScaleImageView extends SubsamplingScaleImageView {

    public interface SingleTapListener {
        void onSingleTap();
    }

    private SingleTapListener singleTapListener;

    public GallavioSubsamplingScaleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        // Zoom is capped at 4x.
        setMaxScale(4f);
        setOrientation(ORIENTATION_USE_EXIF);
    }

    /**
     * Strictly greater, so an image exactly at the fit scale is not zoomed.
     */
    public boolean isZoomedIn() {
        return getScale() > getFitScreenScale();
    }

    public void resetZoom() {
        // Keeps the current center and only returns the scale to the fit value.
        setScaleAndCenter(getFitScreenScale(), getCenter());
    }

    public float getFitScreenScale() {
        int w;
        int h;
        // For 90/270 degree rotation, the source sides are swapped before fitting.
        if (getAppliedOrientation() == ORIENTATION_90 || getAppliedOrientation() == ORIENTATION_270) {
            w = getSHeight();
            h = getSWidth();
        } else {
            w = getSWidth();
            h = getSHeight();
        }

        // Example: a 4000x3000 source rotated 90 in a 1080x1920 view gives min(1080/3000,
        // 1920/4000) = 0.36.
        return Math.min((float)getWidth() / w, (float)getHeight() / h);
    }

    @Override
    public boolean performClick() {
        // Clicks count as handled only when a listener is set.
        if (singleTapListener != null) {
            singleTapListener.onSingleTap();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Let the caller provide the reference of the listener that will intercept single tap over
     * the image.
     * @param singleTapListener the listener, or null to remove it
     */
    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    public void setZoomable(boolean isZoomable) {
        setZoomEnabled(isZoomable);
    }
}
