/*
 * Wraps the platform ScaleGestureDetector unchanged so it can serve as an AlertPresenter; all
 * scaling comes from the given listener.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The collage editor's pinch detector.
 */
public final class ScaleGestureHelper extends ScaleGestureDetector implements AlertPresenter {

    public ScaleGestureHelper(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        super(context, listener);
    }
}
