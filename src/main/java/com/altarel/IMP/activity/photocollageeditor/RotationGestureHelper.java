/*
 * onTouchEvent is fed the view's touch events. When a second finger lands, it records the line's
 * angle. On each move it adds the latest turn to angle and calls whichever listener the
 * constructor was given. Any finger lifting, or a cancel, ends tracking, and the return value
 * reports whether a gesture is being tracked.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

/**
 * Follows the turn of a two-finger gesture: getAngle is how far (degrees) the line between the
 * two fingers has turned since the second finger came down.
 */
public final class RotationGestureHelper implements AlertPresenter {

    public interface Listener {
        void onPanUpdate(RotationGestureHelper detector);
    }

    /** The animation editor's name for the same listener. */
    public interface RotationListener {
        void onRotation(RotationGestureHelper detector);
    }

    private final Listener listener;
    private final RotationListener rotationListener;
    private float startAngle;
    private float angle;
    private boolean tracking;

    public RotationGestureHelper(Listener listener) {
        this.listener = listener;
        this.rotationListener = null;
    }

    public RotationGestureHelper(RotationListener listener) {
        this.listener = null;
        this.rotationListener = listener;
    }

    public float getAngle() {
        return angle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a gesture; a third finger doesn't reset it.
                if (event.getPointerCount() == 2) {
                    startAngle = lineAngle(event);
                    angle = 0;
                    tracking = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && event.getPointerCount() >= 2) {
                    float delta = lineAngle(event) - startAngle - angle;
                    // Unwraps the jump across ±180°: from a total of 170 with start 0, a new line
                    // angle of -175 gives delta -345, which rounds to -1 turn, so delta becomes 15
                    // and angle 185; turns keep adding up past one revolution.
                    delta -= 360f * Math.round(delta / 360f);
                    angle += delta;
                    if (listener != null) {
                        listener.onPanUpdate(this);
                    } else {
                        rotationListener.onRotation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                break;
        }
        return tracking;
    }

    private static float lineAngle(MotionEvent event) {
        double dx = event.getX(1) - event.getX(0);
        double dy = event.getY(1) - event.getY(0);
        // Screen y grows downward, so a clockwise turn on screen raises the angle.
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
}
