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
    public static class TransformDiff implements ly.img.android.pesdk.backend.model.chunk.Recyclable {
        public float scale = 1F;
        public float xDiff;
        public float yDiff;
        /** The turn of the line between the first two fingers, in degrees. */
        public float angleDiff;

        /** The move of the centre under the name ColorPipetteLayer reads. */
        public float getDeltaX() {
            return xDiff;
        }

        public float getDeltaY() {
            return yDiff;
        }

        /** Distance of the first two fingers (or of the finger and the fixed centre) at the start. */
        public float startDistance;
        /** Angle of that line at the start, in degrees. */
        public float angle;

        /** The fixed centre of the gesture (when there is one) and the first finger's move. */
        public boolean hasPivot;
        public float pivotX;
        public float pivotY;
        public float fingerDx;
        public float fingerDy;

        /** The move and turn under the names the sticker layer reads. */
        public float getDx() {
            return xDiff;
        }

        public float getDy() {
            return yDiff;
        }

        public float getDegrees() {
            return angleDiff;
        }

        /** The first finger at the gesture's start and now. */
        public float startX;
        public float startY;
        public float endX;
        public float endY;

        private ly.img.android.pesdk.backend.model.chunk.Recyclable parent;

        @Override
        public void clear() {
        }

        @Override
        public void setParent(ly.img.android.pesdk.backend.model.chunk.Recyclable parent) {
            this.parent = parent;
        }

        @Override
        public ly.img.android.pesdk.backend.model.chunk.Recyclable getParent() {
            return parent;
        }

        @Override
        public void recycle() {
            ly.img.android.pesdk.backend.model.chunk.Recyclable next = parent;
            parent = null;
            if (next != null) {
                next.recycle();
            }
        }
    }

    private final float[] points;
    private final float[] start;
    private final boolean firstTouch;
    private final boolean release;
    private final boolean tap;
    private final boolean doubleTap;
    private TouchEvent screenEvent;
    /** A fixed centre the gesture scales and turns around (a dragged handle), or null. */
    private float[] fixedCenter;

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

    /** The first touch and the release under the names ColorPipetteLayer reads. */
    public boolean isActionDown() {
        return firstTouch;
    }

    public boolean isActionUp() {
        return release;
    }

    /**
     * @return x and y of the given point
     */
    public float[] getPosition(int index) {
        return new float[]{getX(index), getY(index)};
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
        if (count >= 1) {
            diff.startX = start[0];
            diff.startY = start[1];
            diff.endX = points[0];
            diff.endY = points[1];
        }
        if (count >= 1 && fixedCenter != null) {
            double startDistance = Math.hypot(start[0] - fixedCenter[0], start[1] - fixedCenter[1]);
            double distance = Math.hypot(points[0] - fixedCenter[0], points[1] - fixedCenter[1]);
            if (startDistance > 0) {
                diff.scale = (float) (distance / startDistance);
            }
            diff.startDistance = (float) startDistance;
            diff.angle = (float) Math.toDegrees(Math.atan2(start[1] - fixedCenter[1], start[0] - fixedCenter[0]));
            diff.angleDiff = (float) Math.toDegrees(Math.atan2(points[1] - fixedCenter[1], points[0] - fixedCenter[0])) - diff.angle;
            diff.hasPivot = true;
            diff.pivotX = fixedCenter[0];
            diff.pivotY = fixedCenter[1];
            diff.fingerDx = points[0] - start[0];
            diff.fingerDy = points[1] - start[1];
        } else if (count >= 2) {
            diff.startDistance = (float) Math.hypot(start[2] - start[0], start[3] - start[1]);
            diff.angle = (float) Math.toDegrees(Math.atan2(start[3] - start[1], start[2] - start[0]));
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

    /**
     * Fixes the centre the gesture scales and turns around (one finger drags a handle).
     */
    public void setFixedCenterPoint(float x, float y) {
        fixedCenter = new float[]{x, y};
    }

    /** The same under the names the sticker and text-design layers call. */
    public void setReferencePoint(float x, float y) {
        setFixedCenterPoint(x, y);
    }

    public void setPivot(float x, float y) {
        setFixedCenterPoint(x, y);
    }

    /** The first touch and the release under the names the sticker layer reads. */
    public boolean isDown() {
        return firstTouch;
    }

    public boolean isUp() {
        return release;
    }

    /** The first touch and the release under the names the text-design layer reads. */
    public boolean isTouchStart() {
        return firstTouch;
    }

    public boolean isTouchEnd() {
        return release;
    }

    /**
     * @return true if the given point lies in the rect, the rect placed by the transformation
     */
    public boolean hitTest(int index, android.graphics.RectF rect, Matrix transformation) {
        Matrix inverted = new Matrix();
        transformation.invert(inverted);
        float[] point = getPosition(index);
        inverted.mapPoints(point);
        return rect.contains(point[0], point[1]);
    }

    public void recycle() {
    }
}
