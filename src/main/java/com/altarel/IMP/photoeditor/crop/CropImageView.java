/*
 * Keeps the bitmap it shows and a crop rectangle in that bitmap's pixel coordinates.
 * setImageBitmap resets the rectangle to the full picture, and setAspectRatio recentres it,
 * bracketed by the strategy listener's start and finish calls. crop snapshots the bitmap and
 * rectangle and cuts on a new thread. setAspectRatio reads the bitmap that setImageBitmap stored.
 */
package com.altarel.IMP.photoeditor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows the picture to crop and keeps the crop rectangle in the picture's pixels: the whole
 * picture at first, the largest centred rectangle of the chosen aspect ratio after setAspectRatio.
 */
public class CropImageView extends AppCompatImageView {

    public interface StrategyChangeListener {
        void onStrategyChangeStarted();

        void onStrategyChangeFinished();
    }

    public interface CropCallback {
        /** Called on a worker thread. */
        void onCropResult(Bitmap result, Exception exc);
    }

    private Bitmap bitmap;
    private final Rect cropRect = new Rect();
    private StrategyChangeListener strategyChangeListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrategyChangeListener(StrategyChangeListener listener) {
        strategyChangeListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        // The whole picture: a 4000x3000 bitmap gives (0, 0, 4000, 3000).
        cropRect.set(0, 0, bm.getWidth(), bm.getHeight());
    }

    public boolean canCrop() {
        // False with no bitmap, a recycled one, or a zero-area rectangle; in each case crop would
        // have nothing to cut.
        return bitmap != null && !bitmap.isRecycled() && !cropRect.isEmpty();
    }

    /** ratio is width over height; 0 or less frees the rectangle to the whole picture. */
    public void setAspectRatio(float ratio) {
        // The listener hears the start before the rectangle changes, and the finish only after
        // invalidate.
        if (strategyChangeListener != null) {
            strategyChangeListener.onStrategyChangeStarted();
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        int ch = h;
        if (ratio > 0) {
            // A wider picture keeps full height and narrows; otherwise it keeps full width and
            // shortens. For 4000x3000 at ratio 1, 1.33 > 1 gives cw = 3000 and ch = 3000. For
            // 3000x4000 at 16/9, 0.75 < 1.78 gives ch = round(3000 / 1.778) = 1688.
            if ((float) w / h > ratio) {
                cw = Math.round(h * ratio);
            } else {
                ch = Math.round(w / ratio);
            }
        }
        // Integer division puts an odd leftover pixel on the right or bottom. 4000x3000 at ratio 1
        // gives left 500 and top 0, so the rectangle is (500, 0, 3500, 3000).
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        cropRect.set(left, top, left + cw, top + ch);
        invalidate();
        if (strategyChangeListener != null) {
            strategyChangeListener.onStrategyChangeFinished();
        }
    }

    public void crop(final CropCallback callback) {
        // The rectangle is copied so a later setAspectRatio on the UI thread does not change a
        // crop already running.
        final Bitmap source = bitmap;
        final Rect rect = new Rect(cropRect);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, such as createBitmap rejecting the rectangle, reaches the
                    // callback with a null bitmap. Either way the callback runs on this new
                    // thread, not the UI thread.
                    callback.onCropResult(Bitmap.createBitmap(source, rect.left, rect.top,
                            rect.width(), rect.height()), null);
                } catch (Exception e) {
                    callback.onCropResult(null, e);
                }
            }
        }).start();
    }
}
