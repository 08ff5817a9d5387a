package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.view.GestureDetector;

/**
 * The collage editor's single-touch detector (taps, double taps, scrolls, flings, long presses).
 */
final class BasePlayer extends GestureDetector implements AlertPresenter {

    <L extends GestureDetector.OnGestureListener & GestureDetector.OnDoubleTapListener> BasePlayer(Context context, L listener) {
        super(context, listener);
        setOnDoubleTapListener(listener);
    }
}
