package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

/**
 * A gesture detector the collage editor hands its touches to.
 */
public interface AlertPresenter {
    boolean onTouchEvent(MotionEvent event);
}
