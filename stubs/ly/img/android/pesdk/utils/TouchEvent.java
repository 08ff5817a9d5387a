// Stand-in for the IMG.LY SDK's TouchEvent (outside code): a MotionEvent of the editor view, with
// its points mapped into the picture, and what the gesture did since its fingers went down.
package ly.img.android.pesdk.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TouchEvent {

    /** Longest press, in ms, that still counts as a tap. */
    private static final long TAP_TIMEOUT = 300;
    /** Farthest move, in px, that still counts as a tap. */
    private static final float TAP_SLOP = 20F;

    // The gesture state lives from one event to the next, as MotionEvents arrive one at a time.
    private static float[] gestureStart = new float[0];
    private static long downTime;
    private static long lastTapTime;

    /**
     * What a gesture did since its start: the scale between the first two fingers, and the move of
     * their centre.
     */
    public static class TransformDiff {
        public float scale = 1F;
        public float xDiff;
        public float yDiff;
        /** The turn of the line between the first two fingers, in degrees. */
        public float angleDiff;

        public void recycle() {
        }
    }

    private final float[] points;
    private final float[] start;
    private final boolean firstTouch;
    private final boolean release;
    private final boolean tap;
    private final boolean doubleTap;
    private TouchEvent screenEvent;

    private TouchEvent(float[] points, float[] start, boolean firstTouch, boolean release, boolean tap, boolean doubleTap) {
        this.points = points;
        this.start = start;
        this.firstTouch = firstTouch;
        this.release = release;
        this.tap = tap;
        this.doubleTap = doubleTap;
    }

    /**
     * @param event   the event of the view
     * @param mapping maps the view's points into the picture
     */
    public static TouchEvent obtain(MotionEvent event, Matrix mapping) {
        int action = event.getActionMasked();
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = event.getPointerCount() - (skipIndex >= 0 ? 1 : 0);
        float[] screen = new float[count * 2];
        for (int i = 0, j = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                screen[j++] = event.getX(i);
                screen[j++] = event.getY(i);
            }
        }

        boolean firstTouch = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP;
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
        }
        if (firstTouch || gestureStart.length != screen.length) {
            gestureStart = screen.clone();
        }
        boolean release = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;

        boolean tap = false;
        boolean doubleTap = false;
        if (action == MotionEvent.ACTION_UP
                && event.getEventTime() - downTime <= TAP_TIMEOUT
                && Math.hypot(screen[0] - gestureStart[0], screen[1] - gestureStart[1]) <= TAP_SLOP) {
            tap = true;
            doubleTap = event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout();
            lastTapTime = doubleTap ? 0 : event.getEventTime();
        }

        float[] mapped = screen.clone();
        float[] mappedStart = gestureStart.clone();
        mapping.mapPoints(mapped);
        mapping.mapPoints(mappedStart);

        TouchEvent touchEvent = new TouchEvent(mapped, mappedStart, firstTouch, release, tap, doubleTap);
        touchEvent.screenEvent = new TouchEvent(screen, gestureStart.clone(), firstTouch, release, tap, doubleTap);
        touchEvent.screenEvent.screenEvent = touchEvent.screenEvent;
        return touchEvent;
    }

    /**
     * @return the same event with the points of the view, not mapped
     */
    public TouchEvent getScreenEvent() {
        return screenEvent;
    }

    public int getPointerCount() {
        return points.length / 2;
    }

    public boolean isFirstTouch() {
        return firstTouch;
    }

    public boolean isRelease() {
        return release;
    }

    /**
     * @return true when the gesture starts again from here: a finger went down or up, so the
     * differences of later events are measured from this one
     */
    public boolean isCheckpoint() {
        return firstTouch || release || points.length != start.length;
    }

    public boolean isTap() {
        return tap;
    }

    public boolean isDoubleTap() {
        return doubleTap;
    }

    public float getX(int index) {
        return points[index * 2];
    }

    public float getY(int index) {
        return points[index * 2 + 1];
    }

    /**
     * @return what the gesture did since its fingers went down
     */
    public TransformDiff obtainTransformDifference() {
        TransformDiff diff = new TransformDiff();
        int count = Math.min(getPointerCount(), start.length / 2);
        if (count >= 2) {
            double startDistance = Math.hypot(start[2] - start[0], start[3] - start[1]);
            double distance = Math.hypot(points[2] - points[0], points[3] - points[1]);
            if (startDistance > 0) {
                diff.scale = (float) (distance / startDistance);
            }
            diff.angleDiff = (float) Math.toDegrees(Math.atan2(points[3] - points[1], points[2] - points[0])
                    - Math.atan2(start[3] - start[1], start[2] - start[0]));
            diff.xDiff = (points[0] + points[2]) / 2 - (start[0] + start[2]) / 2;
            diff.yDiff = (points[1] + points[3]) / 2 - (start[1] + start[3]) / 2;
        } else if (count == 1) {
            diff.xDiff = points[0] - start[0];
            diff.yDiff = points[1] - start[1];
        }
        return diff;
    }

    public void recycle() {
    }
}
