/*
 * Tints the color-indicator layer of the track screen's preview background, as queued by
 * setColorIndicator for the UI thread.
 */
package com.gallavio.android.activities;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.gallavio.zefiro.R;

class ColorIndicatorTask extends AndroidOpenItemScreen.ImageTask {
    final AndroidOpenTrackScreen screen;
    final int colorIndex;

    ColorIndicatorTask(AndroidOpenTrackScreen screen, int color) {
        // ImageTask is an inner class of the screen, so the screen instance is passed to its
        // constructor as the enclosing object.
        screen.super();
        this.screen = screen;
        this.colorIndex = color;
    }

    @Override
    protected void runTask() throws OutOfMemoryError {
        // The preview background must be a LayerDrawable containing this layer id.
        LayerDrawable bgDrawable =  (LayerDrawable) screen.getPreviewView().getBackground();
        Drawable indicator = bgDrawable.findDrawableByLayerId(R.id.audio_color_indicator);
        indicator.setColorFilter(colorIndex, PorterDuff.Mode.SRC_IN);
    }
}
