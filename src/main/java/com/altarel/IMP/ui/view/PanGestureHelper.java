package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.GestureDetector;

import com.altarel.IMP.activity.photocollageeditor.AlertPresenter;

/**
 * A one-finger drag (and tap) detector that the sticker editors hand their touches to, beside
 * their pinch and turn detectors.
 */
public class PanGestureHelper extends GestureDetector implements AlertPresenter {

    public PanGestureHelper(Context context, GestureDetector.OnGestureListener listener) {
        super(context, listener);
    }
}
