/*
 * Draws a horizontal strip of thumbnails with a selected time range (times in microseconds)
 * between two handles. The user can drag either handle or the whole range, tap, double-tap and
 * press and hold to zoom, and RangeDelegate is told about each change. Touches go from onTouch to
 * onTouchDown, onTouchMove and onTouchUp, which hit-test the handles and run beginDrag, updateDrag
 * and endDrag. Handler timers drive the delayed floater, the hold zoom, tap counting and edge
 * auto-scroll. computeLayout caches the time-to-pixel scale until invalidateLayout clears it, and
 * every coordinate conversion depends on it, so onTouch and onDraw call it first. Drawing asks the
 * delegate for thumbnails with a ThumbnailEntry token that stays pending in thumbnailCache until
 * onThumbnailLoaded moves it into sortedThumbnails.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.LongSparseArray;

import com.altarel.IMP.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Registers itself as its own touch listener in the constructor and as the listener of every
 * animator it starts, so onAnimationEnd can clear the matching animator field.
 */
public class TimeRangeSelectorView extends View implements View.OnTouchListener, Animator.AnimatorListener {

    /**
     * Range changes come in a begin, changed, end sequence: a drag sends onRangeBegin in
     * beginDrag, onRangeChanged for each step that moves the range, and onRangeEnd in endDrag,
     * while a double tap sends all three at once.
     */
    public interface RangeDelegate {
        /**
         * Called TAP_PERIOD after a single tap that lands between the handles, and only if no
         * second tap arrived in that time.
         */
        void onRangeTapped(TimeRangeSelectorView view);

        void onRangeBegin(TimeRangeSelectorView view);

        void onRangeChanged(TimeRangeSelectorView view, long rangeStart, long rangeStop);

        void onRangeEnd(TimeRangeSelectorView view);

        /**
         * The thumbnail token is a ThumbnailEntry and must be passed back unchanged to
         * onThumbnailLoaded; width and height are the cell size in pixels.
         */
        void onThumbnailRequested(TimeRangeSelectorView view, Object thumbnail, long time, int width, int height);

        /**
         * Called from clearThumbnails for both pending and loaded entries.
         */
        void onThumbnailReleased(TimeRangeSelectorView view, Object thumbnail);
    }

    /**
     * Pairs a time with its image, which stays null while the request is pending. Equality and
     * hashing use only the time, so two entries for the same time compare equal.
     */
    class ThumbnailEntry {
        public long time;
        public Bitmap thumbnail;

        public ThumbnailEntry(long time, int retainCount, Bitmap thumbnail) {
            this.time = time;
            this.thumbnail = thumbnail;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ThumbnailEntry) && (((ThumbnailEntry) o).time == time);
        }

        @Override
        public int hashCode() {
            return (int) time;
        }
    }

    /**
     * NONE lasts until the finger leaves the touch slop, DRAG follows, CLICK is set only while the
     * tap runnable runs, and ZOOM is set when the hold timer fires on a single handle.
     */
    private static final byte TOUCH_MODE_NONE = 0;
    private static final byte TOUCH_MODE_DRAG = 1;
    private static final byte TOUCH_MODE_CLICK = 2;
    private static final byte TOUCH_MODE_ZOOM = 3;

    /**
     * BOTH means the touch lies between the handles and moves the whole range while keeping its
     * length.
     */
    private static final byte TRIMMER_HANDLE_NONE = 0;
    private static final byte TRIMMER_HANDLE_LEFT = 1;
    private static final byte TRIMMER_HANDLE_RIGHT = 2;
    private static final byte TRIMMER_HANDLE_BOTH = 3;

    /**
     * Delay in milliseconds between a touch down on a handle or range and the floater fading in.
     */
    private static final int TIME_FLOATER_FADE_IN_DELAY = 330;
    /**
     * requestThumbnail makes no new request while this many are still pending in thumbnailCache.
     */
    private static final int THUMBNAIL_REQUEST_LIMIT = 2;

    /**
     * Milliseconds between auto-scroll steps in autoScrollEdge.
     */
    private static final int ANIMATION_FRAME_INTERVAL = 30;
    private static final int TRIMMER_ANIMATION_DURATION = 300;
    private static final int ZOOM_ANIMATION_DURATION = 300;
    private static final int FLOATER_ANIMATION_DURATION = 300;
    /**
     * Window for a second tap to count as a double tap; HOLD_PERIOD is how long the finger must
     * stay still before zooming in.
     */
    private static final int TAP_PERIOD = 250;
    private static final int HOLD_PERIOD = 1000;
    /**
     * onDraw shows an edge shadow only when the scroll range and the scroll position exceed this
     * value.
     */
    private static final int MIN_SCROLL_DISTANCE = 0;

    /**
     * computeLayout measures every one of these glyphs and sizes the floater label to the widest.
     */
    private static final String TIME_FLOATER_SYMBOLS = "0123456789:.";

    /**
     * Arrow height is this factor times the floater's vertical padding, and arrow width is
     * TRIANGLE_PATH_WIDTH_FACTOR times that height.
     */
    private static final float TRIANGLE_PATH_HEIGHT_FACTOR = 1.25F;
    private static final float TRIANGLE_PATH_WIDTH_FACTOR = 1.9F;
    /**
     * formatTime divides times by this to get seconds, and the constructor's default minimum range
     * is three of these, so all times are in microseconds.
     */
    private static final int MICROS_PER_SECOND = 1 * 1000 * 1000;

    /**
     * The resting handle radius is this share of the interacting radius; for example, a 36 px
     * interacting radius gives a resting radius of 27 px.
     */
    private static final float HANDLE_RADIUS_FACTOR = 0.75F;
    /**
     * Zoom reached by the hold gesture; setZoomAt clamps any zoom to the range 1 to 2.
     */
    private static final float MINIMAL_DRAG_ZOOM_FACTOR = 2.0F;

    /**
     * Thumbnail cell width is the timeline height divided by this value.
     */
    private float cellAspectRatio = 1.0F;

    private long timeRangeStart;
    private long timeRangeStop;
    /**
     * Full length of the timeline; while it is 0 onDraw draws nothing.
     */
    private long maximumDuration;
    private long minimumTimeRangeDuration;
    /**
     * A negative mark is not drawn.
     */
    private long currentTimeMark = -1;

    /**
     * Time covered by one thumbnail cell at zoom 1; drawTimeGrid aligns cells to multiples of it.
     */
    private long gridStep;
    /**
     * Time from which drawTimeGrid lays cells out in both directions; setZoomAt sets it and
     * computeLayout resets it to 0.
     */
    private long zoomAnchorTime;
    /**
     * Anchor time that setDragZoomFactor passes to setZoomAt for each frame of the zoom animation.
     */
    private long dragZoomTime;
    private byte activeHandle;
    private byte touchMode;
    /**
     * Number of taps counted within the tap window; it is reset to 0 by way of the TOUCH_MODE_NONE
     * constant.
     */
    private byte tapKind;
    /**
     * True when previousStart and previousStop hold a range that a double tap can restore.
     */
    private boolean useSavedRange;
    /**
     * Values last given to setTimeRangeStart and setTimeRangeStop; beginDrag copies them into
     * previousStart and previousStop, so a double tap after a drag returns to the range last set
     * from outside.
     */
    private long lastSetStart;

    private long lastSetStop;
    private long previousStart;
    private long previousStop;
    /**
     * Range replaced by the last double tap; the next double tap brings it back.
     */
    private long alternateStart;
    private long alternateStop;
    private boolean useAlternateRange;

    private float zoomFactor = 1.0F;

    /**
     * Scale factors at zoom 1; positionToTime and timeToPosition divide or multiply by zoomFactor
     * on top of them.
     */
    private double timeUnitsPerPixel;
    private double pixelsPerTimeUnit;

    /**
     * Timeline position, in pixels, shown at timelineLeft; setTimelineViewportOrigin keeps it
     * between 0 and the scrollable width.
     */
    private int viewportOrigin;
    private int timelineBottom;
    private int timelineTop;
    private int timelineRight;
    private int timelineLeft;
    private int thumbnailWidth;
    /**
     * Width reserved for the longest time string, so the floater box keeps the same size while its
     * text changes.
     */
    private int timeLabelWidth;
    private int timeLabelHeight;

    private float trianglePathHeight;
    private float trianglePathWidth;

    /**
     * While true computeLayout returns at once; invalidateLayout sets it false.
     */
    private boolean layoutValid;

    /**
     * Scratch objects that the measuring and drawing methods overwrite on each use.
     */
    private Rect textBounds = new Rect();
    private RectF tempRect = new RectF();

    /**
     * Each one is reset to null by onAnimationEnd or onAnimationCancel once that animation stops.
     */
    private Animator floaterAnimator;
    private Animator trimmerAnimator;
    private Animator zoomAnimator;

    /**
     * While a touch is down requestThumbnail makes no new requests.
     */
    private boolean touchInProgress;
    /**
     * Set by hideHandles: the handle hit zones are switched off, so touches inside the range move
     * it as a whole, and showFloater and hideFloater leave the handle radius alone.
     */
    private boolean interactionLocked;

    private int touchDownX;
    /**
     * Distance from the grabbed handle to the finger at drag start, so the handle keeps that gap
     * instead of jumping under the finger.
     */
    private int grabOffset;

    /**
     * Each timer Handler is created when its action is scheduled and set to null when cancelled.
     */
    private Handler floaterHandler;

    private Handler tapHandler;

    private Handler holdHandler;
    private Handler scrollHandler;

    /**
     * Single-slot output through which findThumbnail reports the time of the image it returned.
     */
    private long[] resolvedTimes = new long[1];

    /**
     * thumbnailCache holds pending requests by time, sortedThumbnails holds loaded entries in
     * ascending time, and failedThumbnailTimes holds times whose load returned no image.
     */
    private LongSparseArray<ThumbnailEntry> thumbnailCache;
    private ArrayList<ThumbnailEntry> sortedThumbnails;
    private Set<Long> failedThumbnailTimes;

    private RangeDelegate delegate;

    private int timeMarkWidth;
    private int timeMarkColor;
    private int halfTrimmerThickness;
    private int trimmerThickness;
    /**
     * trimmerHandleRadius is the animated drawing radius; restingHandleRadius and
     * trimmerInteractingRadius are the two values it animates toward.
     */
    private int trimmerHandleRadius;
    private int restingHandleRadius;
    private int trimmerInteractingRadius;
    private int trimmerColor;
    private int timelineBackgroundColor;
    private int veilColor;
    private int touchSlop;
    /**
     * Distance from the timeline border at which a moving edge starts auto-scrolling, and the
     * speed value handed to autoScrollEdge.
     */
    private int edgeScrollMargin;
    private int edgeScrollSpeed;
    private int shadowWidth;
    /**
     * Floater opacity from 0 to 255, animated; the floater is drawn only while it is above 0.
     */
    private int timeFloaterAlpha;
    private float timeFloaterCornerRadius;
    private int timeFloaterHorizontalPadding;
    private int timeFloaterVerticalPadding;
    private int timeFloaterVerticalOffset;
    private TextPaint timeFloaterTextPaint;
    private GradientDrawable leftShadow;
    private GradientDrawable rightShadow;
    private Paint paint;
    /**
     * Null when computeLayout finds the arrow too small to draw.
     */
    private Path floaterArrowPath;

    /**
     * ObjectAnimator finds setTimeFloaterAlpha from the property name, so renaming that setter
     * would stop the fade. The animation starts from the current alpha, so a fade that is cut
     * short continues smoothly from where it stopped.
     */
    private void animateFloaterAlpha(int targetAlpha) {
        cancelFloaterAnimation();
        floaterAnimator = ObjectAnimator.ofInt(this, "timeFloaterAlpha", timeFloaterAlpha, targetAlpha);
        floaterAnimator.setDuration(FLOATER_ANIMATION_DURATION);
        floaterAnimator.addListener(this);
        floaterAnimator.start();
    }

    /**
     * Drives setTrimmerHandleRadius through the property name, starting from the current radius.
     */
    private void animateTrimmerRadius(int targetRadius) {
        cancelTrimmerAnimation();
        trimmerAnimator = ObjectAnimator.ofInt(this, "trimmerHandleRadius", trimmerHandleRadius, targetRadius);
        trimmerAnimator.setDuration(TRIMMER_ANIMATION_DURATION);
        trimmerAnimator.addListener(this);
        trimmerAnimator.start();
    }

    /**
     * The property name maps to setDragZoomFactor, which zooms around dragZoomTime, so that field
     * has to be set before the animator starts.
     */
    private void animateZoom(float targetZoomFactor, long anchorTime) {
        cancelZoomAnimation();
        dragZoomTime = anchorTime;

        zoomAnimator = ObjectAnimator.ofFloat(this, "dragZoomFactor", zoomFactor, targetZoomFactor);
        zoomAnimator.setDuration(ZOOM_ANIMATION_DURATION);
        zoomAnimator.addListener(this);
        zoomAnimator.start();
    }

    /**
     * Scrolls so the position is visible, then, while speed is non-zero, posts itself again every
     * frame with the position advanced by speed / 34 pixels. For example, a speed of 360 moves 10
     * px per 30 ms step, and the loop stops once the origin reaches either end.
     */
    private void autoScrollEdge(final int position, final int speed) {
        scrollToPixel(position);

        if (0 == speed) {
            return;
        }

        // Integer division keeps the sign of speed; any speed whose size is below 34 gives 0, and
        // then neither condition below holds, so the timer stops.
        final int distance = speed / ((int) Math.max(34L, 1L));

        int newViewportOrigin = viewportOrigin + distance;
        int maxOrigin = Math.max(timeToPosition(maximumDuration) -
                        (timelineRight - timelineLeft),
                0);

        // Scrolling left continues while the next origin stays above 0, and scrolling right
        // continues while it stays below the largest origin.
        if ((distance < 0 && newViewportOrigin > 0 && maxOrigin > 0)
                || (distance > 0 && newViewportOrigin < maxOrigin)) {
            if (null == scrollHandler) {
                scrollHandler = new Handler();
            }

            // Each step calls autoScrollEdge again, whose scrollToPixel moves the viewport to the
            // advanced position.
            scrollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoScrollEdge(position + distance, speed);
                }
            }, ANIMATION_FRAME_INTERVAL);
        } else {
            cancelScrollTimer();
        }
    }

    /**
     * Does nothing when the touch missed both handles and the range. For BOTH the grab offset is
     * measured from the left edge, because handleTime returns the start for it.
     */
    private void beginDrag(int x, int y) {
        if (TRIMMER_HANDLE_NONE == activeHandle) {
            return;
        }

        // Example: handle at x 200 and finger at 212 give an offset of 12; a later finger at 250
        // then places the handle at the time under x 238.
        grabOffset = x - timeToScreenX(handleTime(activeHandle));

        previousStart = lastSetStart;
        previousStop = lastSetStop;
        // Makes the range last set from outside available to a double tap and drops any alternate
        // range.
        useSavedRange = true;
        useAlternateRange = false;

        if (null != delegate) {
            delegate.onRangeBegin(this);
        }

        showFloater();
        cancelScrollTimer();
    }

    /**
     * Cancelling also runs onAnimationCancel, which sets floaterAnimator back to null.
     */
    private void cancelFloaterAnimation() {
        if (null != floaterAnimator) {
            floaterAnimator.cancel();
        }
    }

    /**
     * removeCallbacksAndMessages(null) drops every runnable posted to this handler.
     */
    private void cancelFloaterTimer() {
        if (null != floaterHandler) {
            floaterHandler.removeCallbacksAndMessages(null);
            floaterHandler = null;
        }
    }

    private void cancelHoldTimer() {
        if (null != holdHandler) {
            holdHandler.removeCallbacksAndMessages(null);
            holdHandler = null;
        }
    }

    private void cancelScrollTimer() {
        if (null != scrollHandler) {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
    }

    private void cancelTapAction() {
        if (null != tapHandler) {
            // Taps counted so far are discarded together with the pending action.
            tapKind = TOUCH_MODE_NONE;
            tapHandler.removeCallbacksAndMessages(null);
            tapHandler = null;
        }
    }

    private void cancelTrimmerAnimation() {
        if (null != trimmerAnimator) {
            trimmerAnimator.cancel();
        }
    }

    private void cancelZoomAnimation() {
        if (null != zoomAnimator) {
            zoomAnimator.cancel();
        }
    }

    /**
     * Hands every entry in thumbnailCache and sortedThumbnails to onThumbnailReleased before
     * emptying them. Without a delegate the entries are dropped with no notice.
     */
    private void clearThumbnails() {
        if (null != delegate) {
            final int size = thumbnailCache.size();
            for (int i = 0; i < size; ++i) {
                final ThumbnailEntry entry = thumbnailCache.valueAt(i);
                delegate.onThumbnailReleased(this, entry);
            }
            for (ThumbnailEntry entry : sortedThumbnails) {
                delegate.onThumbnailReleased(this, entry);
            }
        }

        thumbnailCache.clear();
        sortedThumbnails.clear();
    }

    /**
     * Sends onRangeEnd under the same condition as beginDrag, so each onRangeBegin from a drag has
     * a matching end.
     */
    private void endDrag(int x, int y) {
        if (TRIMMER_HANDLE_NONE == activeHandle) {
            return;
        }

        if (null != delegate) {
            delegate.onRangeEnd(this);
        }

        cancelScrollTimer();
    }

    /**
     * Scans the loaded entries in time order. Example with times 0, 100 and 200: a query of 150
     * returns the entry at 100, and a query of 250 finds nothing, but with a window size of 1 it
     * returns the entry at 0.
     */
    private Bitmap findThumbnail(long time, long[] resolvedTime, int windowSize) {
        final int size = sortedThumbnails.size();

        // Exact match, else the last thumbnail before the first later one; -1 if there is none
        // or if every cached thumbnail is earlier than the given time.
        int index = -1;

        for (int i = 0; i < size; ++i) {
            final long entryTime = sortedThumbnails.get(i).time;

            if (entryTime == time) {
                index = i;
                break;
            }

            if (entryTime > time) {
                index = i - 1;
                break;
            }
        }

        // With a window size of one fall back to the first cached thumbnail.
        if (-1 == index && 1 == windowSize && size > 0) {
            index = 0;
        }

        if (index >= 0) {
            final ThumbnailEntry entry = sortedThumbnails.get(index);
            resolvedTime[0] = entry.time;

            return entry.thumbnail;
        }

        // Long.MIN_VALUE never equals a requested cell time, so drawThumbnail goes on to request
        // that time.
        resolvedTime[0] = Long.MIN_VALUE;
        return null;
    }

    /**
     * Formats as whole minutes and two-digit seconds with the minutes not wrapped; for example,
     * 125,000,000 gives 125 seconds and "2:05".
     */
    private String formatTime(long timestamp) {
        return String.format(Locale.US, "%d:%02d", timestamp / MICROS_PER_SECOND / 60, timestamp / MICROS_PER_SECOND % 60);
    }

    /**
     * BOTH maps to the range start, which is the time the floater shows for a whole-range drag;
     * NONE gives -1.
     */
    private long handleTime(byte handle) {
        switch (handle) {
            case TRIMMER_HANDLE_LEFT:
            case TRIMMER_HANDLE_BOTH:
                return timeRangeStart;
            case TRIMMER_HANDLE_RIGHT:
                return timeRangeStop;
            default:
                return -1;
        }
    }

    /**
     * Returns NONE outside the timeline's vertical band.
     */
    private byte hitTestHandle(int x, int y) {
        if ((y < timelineTop) || (y > timelineBottom)) {
            return TRIMMER_HANDLE_NONE;
        }

        final int leftHandleX = timeToScreenX(timeRangeStart);
        final int rightHandleX = timeToScreenX(timeRangeStop);

        if (!interactionLocked) {
            // The touch area reaches one and a half interacting radii around each handle.
            final int handleDistance = trimmerInteractingRadius + (trimmerInteractingRadius / 2);
            final boolean leftContact = (x >= leftHandleX - handleDistance) && (x <= leftHandleX + handleDistance);
            final boolean rightContact = (x >= rightHandleX - handleDistance) && (x <= rightHandleX + handleDistance);

            // When the handles are close enough for both to be in reach: a left handle at the
            // timeline start yields the right one, a right handle at the end yields the left one,
            // and otherwise the nearer handle wins, with ties going right.
            if (leftContact && rightContact) {
                if (leftHandleX == timeToScreenX(0)) {
                    return TRIMMER_HANDLE_RIGHT;
                }

                if (rightHandleX == timeToScreenX(maximumDuration)) {
                    return TRIMMER_HANDLE_LEFT;
                }

                return (byte) ((Math.abs(x - leftHandleX) >= Math.abs(x - rightHandleX)) ? TRIMMER_HANDLE_RIGHT : TRIMMER_HANDLE_LEFT);
            }

            if (leftContact) {
                return TRIMMER_HANDLE_LEFT;
            }

            if (rightContact) {
                return TRIMMER_HANDLE_RIGHT;
            }
        }

        // Between the handles the touch grabs the whole range; with interaction locked this is the
        // only hit that remains.
        if ((x >= leftHandleX) && (x <= rightHandleX)) {
            return TRIMMER_HANDLE_BOTH;
        }

        return TRIMMER_HANDLE_NONE;
    }

    /**
     * Shrinks the handles back to their resting radius unless they are hidden, then fades the
     * floater out.
     */
    private void hideFloater() {
        if (!interactionLocked) {
            animateTrimmerRadius(restingHandleRadius);
        }
        animateFloaterAlpha(0);
    }

    /**
     * Dropping the thumbnails here matters because new cell sizes or a new scale make the cached
     * images mismatch.
     */
    private void invalidateLayout() {
        clearThumbnails();
        layoutValid = false;
        invalidate();
    }

    private void notifyRangeTapped(int x, int y) {
        if (TRIMMER_HANDLE_BOTH == hitTestHandle(x, y)) {
            if (null != delegate) {
                delegate.onRangeTapped(this);
            }
        }
    }

    /**
     * Timers start only when the touch hits a handle or the range; a touch elsewhere can still
     * count as a tap in onTouchUp.
     */
    private void onTouchDown(int x, int y) {
        touchMode = TOUCH_MODE_NONE;
        touchDownX = x;
        activeHandle = hitTestHandle(x, y);
        touchInProgress = true;

        if (activeHandle != TRIMMER_HANDLE_NONE) {
            scheduleFloaterShow();
            scheduleHoldAction(x, y);
        }
    }

    private void onTouchMove(int x, int y) {
        if ((TOUCH_MODE_NONE == touchMode) || (TOUCH_MODE_ZOOM == touchMode)) {
            // Movement is measured from the touch-down x, so after a hold zoom, going past the
            // slop starts a new drag and a new onRangeBegin.
            if ((x < (touchDownX - touchSlop)) || (x > (touchDownX + touchSlop))) {
                touchMode = TOUCH_MODE_DRAG;
                beginDrag(x, y);
            }
        }

        // Send cancel message to any timer that could be running
        // if the finger moves
        if (touchMode != TOUCH_MODE_NONE) {
            cancelHoldTimer();
            cancelFloaterTimer();
            cancelTapAction();
        }

        if (TOUCH_MODE_DRAG == touchMode) {
            updateDrag(x, y);
            // The hold timer restarts after each move, so the zoom fires only once the finger has
            // produced no move event for HOLD_PERIOD.
            scheduleHoldAction(x, y);
        }
    }

    /**
     * A touch that never left the slop counts as a tap: the first one schedules the tap runnable,
     * a second one within the window only raises the count to 2, and a third makes the runnable do
     * nothing.
     */
    private void onTouchUp(int x, int y) {
        switch (touchMode) {
            case TOUCH_MODE_NONE:
                if (++tapKind == 1) {
                    scheduleTapAction(x, y);
                }

                break;
            case TOUCH_MODE_DRAG:
                endDrag(x, y);
                touchMode = TOUCH_MODE_NONE;
                break;
            default:
                touchMode = TOUCH_MODE_NONE;
                break;
        }

        cancelFloaterTimer();
        cancelHoldTimer();

        // Zooms back out to 1, anchored on the grabbed handle's time.
        if (getZoomFactor() > 1) {
            long anchorTime = handleTime(activeHandle);
            animateZoom(1.0F, anchorTime);
        }
        hideFloater();

        touchInProgress = false;
        invalidate();
    }

    /**
     * Makes no request without a delegate, during a touch, for a time that failed earlier, for a
     * time already pending, or while the pending limit is reached.
     */
    private void requestThumbnail(long time, int width, int height, int windowSize) {
        if ((null == delegate) || touchInProgress || failedThumbnailTimes.contains(time) ||
                (null != thumbnailCache.get(time, null)) || (thumbnailCache.size() >= THUMBNAIL_REQUEST_LIMIT)) {
            return;
        }

        ThumbnailEntry entry = new ThumbnailEntry(time, windowSize, null);
        // The entry is stored before the delegate is called, so a delegate that answers at once
        // finds it in onThumbnailLoaded and removes it again.
        thumbnailCache.put(time, entry);

        delegate.onThumbnailRequested(this, entry, time, width, height);
    }

    /**
     * Screen x to timeline pixel: with timelineLeft 36 and viewportOrigin 100, x 136 gives
     * position 200.
     */
    private int screenToPosition(int x) {
        return x - timelineLeft + viewportOrigin;
    }

    private long positionToTime(int pixel) {
        // Example: position 200, 50,000 units per pixel and zoom 2 give time 5,000,000.
        return (long) (pixel * timeUnitsPerPixel / zoomFactor);
    }

    private int positionToScreenX(int pixel) {
        return pixel - viewportOrigin + timelineLeft;
    }

    private int timeToPosition(long time) {
        // The cast truncates the result toward zero.
        return (int) (time * pixelsPerTimeUnit * zoomFactor);
    }

    /**
     * Clamps the screen x into the visible timeline, from timelineLeft to timelineRight.
     */
    private int timeToClampedX(long time) {
        int x = timeToScreenX(time);

        if (x < timelineLeft) {
            return timelineLeft;
        }

        if (x >= timelineRight) {
            return timelineRight;
        }

        return x;
    }

    private int timeToScreenX(long time) {
        return positionToScreenX(timeToPosition(time));
    }

    private long screenXToTime(int x) {
        return positionToTime(screenToPosition(x));
    }

    private void scheduleFloaterShow() {
        floaterHandler = new Handler();

        floaterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFloater();
            }
        }, TIME_FLOATER_FADE_IN_DELAY);
    }

    /**
     * When the timer fires it cancels any pending tap. It zooms only for a single handle, and a
     * running drag is ended first so the delegate sees onRangeEnd before the zoom.
     */
    private void scheduleHoldAction(final int x, final int y) {
        holdHandler = new Handler();

        holdHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelTapAction();
                holdHandler = null;
                if (activeHandle == TRIMMER_HANDLE_LEFT || activeHandle == TRIMMER_HANDLE_RIGHT) {
                    if (TOUCH_MODE_DRAG == touchMode) {
                        endDrag(x, y);
                    }
                    touchMode = TOUCH_MODE_ZOOM;
                    zoomInAt(x, y);
                }
            }
        }, HOLD_PERIOD);
    }

    /**
     * touchMode reads CLICK only while this action runs; the counter is then reset for the next
     * gesture.
     */
    private void scheduleTapAction(final int x, final int y) {
        tapHandler = new Handler();

        tapHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                touchMode = TOUCH_MODE_CLICK;

                if (tapKind == 1) {
                    notifyRangeTapped(x, y);
                } else {
                    if (tapKind == 2) {
                        toggleSavedRange(x, y);
                    }
                }

                touchMode = TOUCH_MODE_NONE;
                tapKind = TOUCH_MODE_NONE;
                tapHandler = null;
            }
        }, TAP_PERIOD);
    }

    /**
     * Shifts the viewport by the least amount that brings the position on screen; for example,
     * with timelineRight 1000 a position landing at x 1030 scrolls right by 30.
     */
    private void scrollToPixel(int pixel) {
        int pixelX = positionToScreenX(pixel);
        int deltaX;

        if ((pixelX >= timelineLeft) && (pixelX <= timelineRight)) {
            deltaX = 0;
        } else {
            if (pixelX < timelineLeft) {
                deltaX = pixelX - timelineLeft;
            } else {
                deltaX = pixelX - timelineRight;
            }
        }

        setTimelineViewportOrigin(viewportOrigin + deltaX);
    }

    /**
     * The largest origin is the zoomed timeline width minus the visible width; for example, 2000
     * px of content in 964 px of view allows origins 0 to 1036.
     */
    private void setTimelineViewportOrigin(int origin) {
        if (origin == viewportOrigin) {
            return;
        }

        int maxOrigin = Math.max(timeToPosition(maximumDuration) - (timelineRight - timelineLeft), 0);

        if (origin < 0) {
            origin = 0;
        }

        viewportOrigin = origin <= maxOrigin ? origin : maxOrigin;
        invalidate();
    }

    /**
     * Grows the handle to the interacting radius when a single handle is held, and shrinks both
     * handles to 0 during a whole-range drag.
     */
    private void showFloater() {
        if (!interactionLocked) {
            animateTrimmerRadius((TRIMMER_HANDLE_LEFT == activeHandle) || (TRIMMER_HANDLE_RIGHT == activeHandle) ? trimmerInteractingRadius : 0);
        }
        animateFloaterAlpha(255);
    }

    /**
     * Swaps between the range from before the drag and the range the double tap replaced. Example:
     * set 2 s to 8 s, drag to 4 s to 8 s, double tap gives 2 s to 8 s, and another gives 4 s to 8
     * s. Before any drag neither flag is set and nothing changes.
     */
    private void toggleSavedRange(int x, int y) {
        long newStart;
        long newStop;

        if (useSavedRange) {
            newStart = previousStart;
            newStop = previousStop;
            useSavedRange = false;
            alternateStart = timeRangeStart;
            alternateStop = timeRangeStop;
            useAlternateRange = true;
        } else {
            if (useAlternateRange) {
                newStart = alternateStart;
                newStop = alternateStop;
                useAlternateRange = false;
                previousStart = timeRangeStart;
                previousStop = timeRangeStop;
                useSavedRange = true;
            } else {
                newStart = timeRangeStart;
                newStop = timeRangeStop;
            }
        }

        // The delegate is only notified when the range actually changes, and it gets the full
        // begin, changed, end sequence.
        if ((newStart != timeRangeStart) || (newStop != timeRangeStop)) {
            if (null != delegate) {
                delegate.onRangeBegin(this);
            }

            timeRangeStart = newStart;
            timeRangeStop = newStop;

            if (null != delegate) {
                delegate.onRangeChanged(this, newStart, newStop);
                delegate.onRangeEnd(this);
            }

            invalidate();
        }
    }

    /**
     * Moves the grabbed edge or the whole range to the finger, applies the limits, reports the
     * change, and auto-scrolls when the moving edge nears the border it is heading for.
     */
    private void updateDrag(int x, int y) {
        long oldStart = timeRangeStart;
        long oldStop = timeRangeStop;

        cancelScrollTimer();

        long time = 0;
        int direction = 0;
        boolean changed = false;

        switch (activeHandle) {
            case TRIMMER_HANDLE_LEFT: {
                long newStart = Math.max(Math.min(screenXToTime(x - grabOffset), maximumDuration), 0);

                if (minimumTimeRangeDuration > 0) {
                    // Keeps at least the minimum length: with the stop at 10 s and a 3 s minimum,
                    // a finger at 9 s puts the start at 7 s.
                    newStart = Math.min(newStart, Math.max(timeRangeStop - minimumTimeRangeDuration, 0));
                }

                // dragged past the other handle: continue with that one
                if (newStart > timeRangeStop) {
                    activeHandle = TRIMMER_HANDLE_RIGHT;
                    // The recursive call reuses the same x and grab offset for the other handle.
                    updateDrag(x, y);
                    return;
                }

                if (newStart != timeRangeStart) {
                    time = newStart;
                    direction = newStart < timeRangeStart ? -1 : 1;
                    timeRangeStart = newStart;
                    changed = true;
                }
                break;
            }

            case TRIMMER_HANDLE_RIGHT: {
                long newStop = Math.max(Math.min(screenXToTime(x - grabOffset), maximumDuration), 0);

                if (minimumTimeRangeDuration > 0) {
                    // With a minimum set, the stop cannot come closer to the start than that
                    // minimum, and it cannot pass maximumDuration.
                    newStop = Math.max(newStop, Math.min(timeRangeStart + minimumTimeRangeDuration, maximumDuration));
                }

                // dragged past the other handle: continue with that one
                if (newStop < timeRangeStart) {
                    activeHandle = TRIMMER_HANDLE_LEFT;
                    updateDrag(x, y);
                    return;
                }

                if (newStop != timeRangeStop) {
                    time = newStop;
                    direction = newStop < timeRangeStop ? -1 : 1;
                    timeRangeStop = newStop;
                    changed = true;
                }
                break;
            }

            case TRIMMER_HANDLE_BOTH: {
                long duration = timeRangeStop - timeRangeStart;
                long newStart = Math.max(Math.min(screenXToTime(x - grabOffset), maximumDuration), 0);
                long newStop = newStart + duration;

                // Keeps the length and pins the range to the end; for example, length 5 s, maximum
                // 20 s and finger at 18 s give 15 s to 20 s.
                if (newStop > maximumDuration) {
                    newStart = maximumDuration - duration;
                    newStop = maximumDuration;
                }

                if ((newStart != timeRangeStart) || (newStop != timeRangeStop)) {
                    // The edge used for auto-scrolling is the start when moving left and the stop
                    // when moving right.
                    time = newStart < timeRangeStart ? newStart : newStop;
                    direction = newStart < timeRangeStart ? -1 : 1;
                    timeRangeStart = newStart;
                    timeRangeStop = newStop;
                    changed = true;
                }
                break;
            }

            default:
                break;
        }

        if (changed) {
            if (null != delegate) {
                delegate.onRangeChanged(this, timeRangeStart, timeRangeStop);
            }

            int position = timeToPosition(time);
            int screenX = positionToScreenX(position);
            int edge = direction < 0 ? timelineLeft : timelineRight;

            // scroll the timeline while the moving edge is close to the border it moves to
            if (direction < 0 && screenX <= edge + edgeScrollMargin) {
                autoScrollEdge(position - edgeScrollMargin, edgeScrollSpeed * direction);
            } else if (direction > 0 && screenX > edge - edgeScrollMargin) {
                autoScrollEdge(position + edgeScrollMargin, edgeScrollSpeed * direction);
            } else {
                long dirtyStart = Math.min(oldStart, timeRangeStart);
                long dirtyStop = Math.max(oldStop, timeRangeStop);
                int dirtyMargin = Math.max(trimmerInteractingRadius, timeLabelWidth);

                invalidate();
            }
        }
    }

    /**
     * Anchors the zoom on the held handle's time, or on the time under the finger when no single
     * handle is held.
     */
    private void zoomInAt(int x, int y) {
        long anchorTime = 0;

        if (TRIMMER_HANDLE_LEFT == activeHandle || TRIMMER_HANDLE_RIGHT == activeHandle) {
            anchorTime = handleTime(activeHandle);
        } else {
            anchorTime = screenXToTime(x);
        }

        cancelScrollTimer();

        animateZoom(MINIMAL_DRAG_ZOOM_FACTOR, anchorTime);
    }

    /**
     * Layout is computed first because the hit tests and conversions need the current scale.
     * Returning true keeps the rest of the gesture coming here, and a cancel is handled as an up
     * so timers stop and the drag ends.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        computeLayout();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) event.getX();
                int y = (int) event.getY();

                onTouchDown(x, y);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                int x = (int) event.getX();
                int y = (int) event.getY();

                onTouchUp(x, y);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getX();
                int y = (int) event.getY();

                onTouchMove(x, y);
                break;
            }

            default:
                break;
        }

        return true;
    }

    /**
     * Works out, from the view size and padding, the timeline rectangle, the time scale, the
     * thumbnail cell width, the floater sizes and the arrow path. Example: width 1080 with no
     * padding and an interacting radius of 36 gives a timeline from 36 to 1044, which is 1008 px
     * wide.
     */
    private void computeLayout() {
        if (layoutValid) {
            return;
        }

        int leftPadding = getPaddingLeft();
        int rightPadding = getPaddingRight();
        int topPadding = getPaddingTop();
        int bottomPadding = getPaddingBottom();

        int width = Math.max(getWidth() - leftPadding - rightPadding, 0);
        int height = Math.max(getHeight() - topPadding - bottomPadding, 0);
        int maximumTimeStringWidth = 0;
        int timeStringHeight = 0;

        // largest glyph of the symbols a time string can contain
        for (int i = TIME_FLOATER_SYMBOLS.length() - 1; i >= 0; --i) {
            timeFloaterTextPaint.getTextBounds(TIME_FLOATER_SYMBOLS, i, i + 1, textBounds);
            timeStringHeight = Math.max(timeStringHeight, textBounds.height());
            maximumTimeStringWidth = Math.max(maximumTimeStringWidth, textBounds.width());
        }

        // calculate how large the longest time string will be that can be shown
        timeLabelWidth = formatTime(maximumDuration).length() * maximumTimeStringWidth;
        timeLabelHeight = timeStringHeight;

        // space above the timeline taken by the time floater
        int floaterOffset = timeLabelHeight + (2 * timeFloaterVerticalPadding) + timeFloaterVerticalOffset;

        // the arrow size follows the floater's vertical padding
        float trianglePathHeightParam = TRIANGLE_PATH_HEIGHT_FACTOR * timeFloaterVerticalPadding;
        float trianglePathWidthParam = TRIANGLE_PATH_WIDTH_FACTOR * trianglePathHeightParam;

        // No arrow is drawn when it would be too small.
        if ((trianglePathHeightParam <= 2.0F) || (trianglePathWidthParam <= 2.0F)) {
            floaterArrowPath = null;
            trianglePathWidth = 0F;
            trianglePathHeight = 0F;
        } else {
            floaterArrowPath = new Path();

            floaterArrowPath.moveTo(0.0F, 0.0F);
            floaterArrowPath.lineTo(trianglePathWidthParam / 2.0F, -trianglePathHeightParam);
            floaterArrowPath.lineTo(-trianglePathWidthParam / 2.0F, -trianglePathHeightParam);
            floaterArrowPath.close();

            trianglePathWidth = trianglePathWidthParam;
            trianglePathHeight = trianglePathHeightParam;
        }

        // The floater and the trimmer stroke take up the space above the timeline, and the trimmer
        // stroke takes up the space below it.
        timelineTop = topPadding + floaterOffset + trimmerThickness;
        timelineBottom = topPadding + height - trimmerThickness;

        int timelineHeight = timelineBottom - timelineTop;

        // Example: a 120 px tall timeline with a ratio of 1 gives 120 px cells, and a ratio of 0.5
        // gives 240 px cells.
        int maximumThumbnailWidth = (int) (timelineHeight / cellAspectRatio);
        thumbnailWidth = maximumThumbnailWidth;

        // Resets the handle to its resting radius, replacing any value a radius animation had set.
        trimmerHandleRadius = (int) (trimmerInteractingRadius * HANDLE_RADIUS_FACTOR);
        restingHandleRadius = trimmerHandleRadius;

        int timelineWidth = Math.max(width - (2 * trimmerInteractingRadius), 0);

        int remainder = width - timelineWidth;

        // Both scale factors fall back to 0 when their divisor is 0.
        timeUnitsPerPixel = timelineWidth > 0 ? (double) maximumDuration / timelineWidth : 0.0;
        pixelsPerTimeUnit = maximumDuration > 0 ? (double) timelineWidth / maximumDuration : 0.0;
        gridStep = (long) (maximumThumbnailWidth * timeUnitsPerPixel);

        timelineLeft = leftPadding + remainder / 2;
        timelineRight = timelineLeft + timelineWidth;

        // After a relayout the grid is anchored at time 0.
        zoomAnchorTime = 0;

        layoutValid = true;
    }

    /**
     * Draws two half-ellipses at the handle: the left half, running from the bottom through the
     * left to the top, is scaled horizontally by leftScale, and the right half by rightScale. A
     * scale of 0 leaves that half out.
     */
    private void drawHandleCap(Canvas canvas, int x, int y, int radius, float leftScale, float rightScale, Paint paint) {
        if (leftScale > 0.0F) {
            tempRect.left = x - leftScale * radius;
            tempRect.top = y - radius;
            tempRect.right = x + leftScale * radius;
            tempRect.bottom = y + radius;

            canvas.drawArc(tempRect, 90.0F, 180.0F, true, paint);
        }

        if (rightScale > 0.0F) {
            tempRect.left = x - rightScale * radius;
            tempRect.top = y - radius;
            tempRect.right = x + rightScale * radius;
            tempRect.bottom = y + radius;

            canvas.drawArc(tempRect, 270.0F, 180.0F, true, paint);
        }
    }

    /**
     * Strokes the range outline half a stroke outside the handles and clips it at the timeline
     * border when a handle is scrolled out of view. A cap is drawn only for a handle that is on
     * screen.
     */
    private void drawRange(Canvas canvas, int top, int leftX, int bottom, int rightX) {
        boolean clip = (leftX < timelineLeft) || (rightX > timelineRight);

        int left = leftX - halfTrimmerThickness;
        int top2 = top - halfTrimmerThickness;
        int right = rightX + halfTrimmerThickness;
        int bottom2 = bottom + halfTrimmerThickness;

        paint.setColor(trimmerColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(trimmerThickness);

        if (clip) {
            canvas.save();
            canvas.clipRect(timelineLeft - trimmerThickness, top - trimmerThickness,
                    timelineRight + trimmerThickness, bottom + trimmerThickness);
        }

        canvas.drawRect(left, top2, right, bottom2, paint);

        if (clip) {
            canvas.restore();
        }

        int height = bottom2 - top2;
        int centerY = height / 2;
        boolean minimumRange = (minimumTimeRangeDuration > 0) && ((timeRangeStop - timeRangeStart) == minimumTimeRangeDuration);

        paint.setStyle(Paint.Style.FILL);

        if (leftX >= timelineLeft) {
            // The outer half of the cap is dropped when the handle sits exactly at the timeline
            // edge, and the inner half is dropped when the range is at its minimum length.
            float flatLeft = leftX - timelineLeft > 0 ? 1.0F : 0.0F;
            float flatRight = minimumRange ? 0.0F : 1.0F;

            drawHandleCap(canvas, left, top2 + centerY, trimmerHandleRadius, flatLeft, flatRight, paint);
        }

        if (rightX <= timelineRight) {
            float flatLeft = minimumRange ? 0.0F : 1.0F;
            float flatRight = timelineRight - rightX > 0 ? 1.0F : 0.0F;

            drawHandleCap(canvas, right, top2 + centerY, trimmerHandleRadius, flatLeft, flatRight, paint);
        }
    }

    /**
     * Fills one grid unit with ceil(zoomFactor) cells. At zoom 1.5 there are 2 cells, each half a
     * unit of time apart and shifted by half a cell width; at zoom 2 they sit a full cell apart.
     * Going forward it starts at time minus unit at the left edge, and going backward it starts at
     * time plus unit at the right edge.
     */
    private void drawThumbnail(Canvas canvas, long time, long unit, int thumbnailStride, boolean forward) {
        // A grid unit holds one thumbnail per started zoom step; they overlap less as the zoom grows.
        final int windowSize = (int) Math.ceil(zoomFactor);
        final long timeStep = unit / windowSize;

        // share of a cell width by which consecutive cells move apart
        final double widthStep = (windowSize > 1) ? ((zoomFactor - 1) / (windowSize - 1)) : 0.0;

        int top = timelineTop;
        int bottom = timelineBottom;

        int cellWidth = thumbnailWidth;
        int cellHeight = bottom - top;
        int centerY = top + cellHeight / 2;
        int cellLeft;
        int cellRight;
        long currentTime;

        if (forward) {
            currentTime = time - unit;
            cellLeft = timeToScreenX(currentTime);
            cellRight = cellLeft + cellWidth;
        } else {
            long futureTime = time + unit;
            cellRight = timeToScreenX(futureTime);
            cellLeft = cellRight - cellWidth;
            currentTime = futureTime - timeStep;
        }

        for (int i = 0; i < windowSize; ++i) {
            // Every draw runs this lookup; requestThumbnail's checks keep repeated calls from
            // sending duplicate requests.
            Bitmap thumbnail = findThumbnail(currentTime, resolvedTimes, windowSize);

            // request the exact thumbnail when only a neighbouring one is cached
            if (currentTime != resolvedTimes[0]) {
                requestThumbnail(currentTime, cellWidth, cellHeight, windowSize);
            }

            if (null != thumbnail) {
                final int imageWidth = thumbnail.getWidth();
                final int imageHeight = thumbnail.getHeight();

                int centerX = cellLeft + (cellRight - cellLeft) / 2;

                canvas.save();
                canvas.clipRect(cellLeft, top, cellRight, bottom);
                canvas.drawBitmap(thumbnail, centerX - imageWidth / 2,
                        centerY - imageHeight / 2,
                        paint);
                canvas.restore();
                // Separator at the cell's left edge, drawn with the color drawTimeGrid set.
                canvas.drawLine(cellLeft, top, cellLeft, bottom, paint);
            }

            int offset = (int) (cellWidth * widthStep);

            if (forward) {
                cellLeft += offset;
                currentTime += timeStep;
                cellRight = cellLeft + cellWidth;
            } else {
                cellRight -= offset;
                currentTime -= timeStep;
                cellLeft = cellRight - cellWidth;
            }
        }
    }

    /**
     * The text shows the grabbed handle's time, or the range start for a whole-range drag. The box
     * is sized from timeLabelWidth, is centred on the handle or on the middle of the range, and
     * has an arrow below it pointing down at the timeline.
     */
    private void drawTimeFloater(Canvas canvas, int leftX, int rightX, int anchorY) {
        String text = formatTime(handleTime(activeHandle));
        timeFloaterTextPaint.getTextBounds(text, 0, text.length(), textBounds);
        int textWidth = textBounds.width();
        int centerX;

        switch (activeHandle) {
            case TRIMMER_HANDLE_LEFT:
                centerX = leftX - halfTrimmerThickness;
                break;
            case TRIMMER_HANDLE_RIGHT:
                centerX = rightX + halfTrimmerThickness;
                break;
            case TRIMMER_HANDLE_BOTH:
                centerX = leftX + (rightX - leftX) / 2;
                break;
            default:
                return;
        }

        int halfLabelHeight = timeLabelHeight / 2;
        int centerY = anchorY - timeFloaterVerticalOffset - timeFloaterVerticalPadding - halfLabelHeight;
        int halfLabelWidth = timeLabelWidth / 2;

        int left = centerX - halfLabelWidth - timeFloaterHorizontalPadding;
        int right = centerX + halfLabelWidth + timeFloaterHorizontalPadding;
        int top = centerY - halfLabelHeight - timeFloaterVerticalPadding;
        int bottom = centerY + halfLabelHeight + timeFloaterVerticalPadding;
        int arrowX = left + (right - left) / 2;

        // keep the floater within the timeline; the arrow stays at the handle
        if (left < timelineLeft) {
            int shift = timelineLeft - left;
            left += shift;
            right += shift;
        }

        if (right > timelineRight) {
            int shift = right - timelineRight;
            left -= shift;
            right -= shift;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trimmerColor);
        paint.setAlpha(timeFloaterAlpha);

        if (timeFloaterCornerRadius > 0.0F) {
            tempRect.left = left;
            tempRect.top = top;
            tempRect.right = right;
            tempRect.bottom = bottom;

            canvas.drawRoundRect(tempRect, timeFloaterCornerRadius, timeFloaterCornerRadius, paint);
        } else {
            canvas.drawRect(left, top, right, bottom, paint);
        }

        if (null != floaterArrowPath) {
            float halfArrowWidth = trianglePathWidth / 2.0F;
            float arrowCenter = arrowX;
            float arrowLeft = arrowCenter - halfArrowWidth;
            float arrowRight = halfArrowWidth + arrowCenter;
            float minimumX = timelineLeft + timeFloaterCornerRadius;
            float maximumX = timelineRight - timeFloaterCornerRadius;

            // The arrow is kept inside the rounded corners, between timelineLeft plus the corner
            // radius and timelineRight minus it.
            if (arrowLeft < minimumX) {
                arrowX = (int) (arrowCenter + (minimumX - arrowLeft));
            }

            int arrowPosition = arrowRight > maximumX ? (int) (arrowX - (arrowRight - maximumX)) : arrowX;

            canvas.save();
            // The path has its tip at the origin and its base above it, so this translation puts
            // the base on the box bottom with the tip pointing down.
            canvas.translate(arrowPosition, bottom + trianglePathHeight);
            canvas.drawPath(floaterArrowPath, paint);
            canvas.restore();
        }

        timeFloaterTextPaint.setAlpha(timeFloaterAlpha);
        // Centres the text within the reserved label width and puts its baseline one padding above
        // the box bottom.
        canvas.drawText(text, left + timeFloaterHorizontalPadding + (timeLabelWidth - textWidth) / 2,
                bottom - timeFloaterVerticalPadding, timeFloaterTextPaint);

        // Restores full opacity for drawing done after this.
        paint.setAlpha(255);
    }

    /**
     * Lays out cells aligned to gridStep starting near zoomAnchorTime. Example: step 2,000,000 and
     * anchor 5,000,000 give neighbours at 4,000,000 and 6,000,000; since they are equally far, the
     * first cell is drawn backward from 4,000,000. The loops then fill leftward to the first
     * visible time and rightward to the last.
     */
    private void drawTimeGrid(Canvas canvas) {
        paint.setColor(0xff000000);
        paint.setStrokeWidth(2.0F);

        canvas.save();
        canvas.clipRect(timelineLeft, timelineTop, timelineRight, timelineBottom);

        long time = zoomAnchorTime;
        long oldTime = (time / gridStep) * gridStep;
        long newTime = oldTime + gridStep;
        boolean forward = Math.abs(time - oldTime) > Math.abs(newTime - zoomAnchorTime);
        long unit = newTime - oldTime;
        int stride = timeToPosition(unit);
        long currentTime;

        if (forward) {
            currentTime = newTime;
            drawThumbnail(canvas, currentTime, unit, stride, true);
        } else {
            currentTime = oldTime;
            drawThumbnail(canvas, currentTime, unit, stride, false);
        }

        long startTime = screenXToTime(timelineLeft);
        currentTime = oldTime;

        while (currentTime >= startTime) {
            drawThumbnail(canvas, currentTime, unit, stride, true);
            currentTime -= unit;
        }

        long stopTime = screenXToTime(timelineRight);
        currentTime = newTime;

        while (currentTime < stopTime) {
            drawThumbnail(canvas, currentTime, unit, stride, false);
            currentTime += unit;
        }

        canvas.restore();
    }

    private void drawTimelineBackground(Canvas canvas, int left, int top, int right, int bottom) {
        paint.setColor(timelineBackgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Clamps the bar to the range outline; when x is inside the range both sides follow x, so x
     * 400 with a 9 px mark gives a bar from 396 to 404.
     */
    private void drawTimeMarks(Canvas canvas, int x, int top, int leftX, int bottom, int rightX) {
        int left = Math.max(x, leftX - halfTrimmerThickness) - timeMarkWidth / 2;
        int right = Math.min(x, rightX + halfTrimmerThickness) + timeMarkWidth / 2;

        paint.setStyle(Paint.Style.FILL);

        // dark outline behind the mark
        paint.setColor(0xff000000);
        canvas.drawRect(left - 2, top, right + 2, bottom, paint);

        paint.setColor(timeMarkColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void drawVeil(Canvas canvas, int left, int top, int bottom, int right) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(veilColor);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draws in this order so later layers cover earlier ones: background, thumbnails, veils
     * outside the range, current-time mark, range outline and caps, floater, then edge shadows.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (0 == maximumDuration) {
            return;
        }

        computeLayout();

        int leftX = timeToScreenX(timeRangeStart);
        int rightX = timeToScreenX(timeRangeStop);

        int boundedLeftX = Math.max(Math.min(leftX, timelineRight), timelineLeft);
        int boundedRightX = Math.max(Math.min(rightX, timelineRight), timelineLeft);

        int top = timelineTop - trimmerThickness;
        int bottom = timelineBottom + trimmerThickness;

        int backgroundLeft = timelineLeft - trimmerThickness;
        int backgroundRight = timelineRight + trimmerThickness;

        paint.setAlpha(255);

        drawTimelineBackground(canvas, backgroundLeft, top, backgroundRight, bottom);
        drawTimeGrid(canvas);

        // A veil is drawn only on a side where part of the visible timeline lies outside the
        // range.
        if (leftX > timelineLeft) {
            drawVeil(canvas, timelineLeft, timelineTop, timelineBottom, boundedLeftX);
        }

        if (rightX < timelineRight) {
            drawVeil(canvas, boundedRightX, timelineTop, timelineBottom, timelineRight);
        }

        if (currentTimeMark >= 0) {
            int markX = timeToScreenX(currentTimeMark);
            drawTimeMarks(canvas, markX, timelineTop, leftX, timelineBottom, rightX);
        }

        drawRange(canvas, timelineTop, leftX, timelineBottom, rightX);

        if (timeFloaterAlpha > 0) {
            int floaterAnchorY = timelineTop - halfTrimmerThickness;
            drawTimeFloater(canvas, boundedLeftX, boundedRightX, floaterAnchorY);
        }

        // draw shadows on the edges if there is any content that we can scroll to
        int maxOrigin = Math.max(timeToPosition(maximumDuration) - (timelineRight - timelineLeft), MIN_SCROLL_DISTANCE);

        // Each shadow shows there is more content to scroll to on that side.
        if (maxOrigin > MIN_SCROLL_DISTANCE) {
            if (viewportOrigin > MIN_SCROLL_DISTANCE) {
                leftShadow.setBounds(backgroundLeft, top, backgroundLeft + shadowWidth, bottom);
                leftShadow.draw(canvas);
            }

            if (viewportOrigin < maxOrigin) {
                rightShadow.setBounds(backgroundRight - shadowWidth, top, backgroundRight, bottom);
                rightShadow.draw(canvas);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // A change in size or position rebuilds the layout and drops the cached thumbnails.
        if (changed) {
            invalidateLayout();
        }

        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever the mode, so an at-most spec fills all of the space
        // offered.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hands every pending and loaded thumbnail to the delegate for release.
        clearThumbnails();
        super.onDetachedFromWindow();
    }

    public float getCellAspectRatio() {
        return cellAspectRatio;
    }

    /**
     * A new ratio changes the cell width, so the layout and thumbnails are rebuilt.
     */
    public void setCellAspectRatio(float value) {
        if (cellAspectRatio != value) {
            cellAspectRatio = value;
            invalidateLayout();
        }
    }

    public long getCurrentTimeMark() {
        return currentTimeMark;
    }

    /**
     * Redraws the whole view when the mark changes; a negative value hides it.
     */
    public void setCurrentTimeMark(long timeMark) {
        if (currentTimeMark != timeMark) {
            int oldX = timeToScreenX(currentTimeMark);
            int x = timeToScreenX(timeMark);
            int height = getHeight();

            currentTimeMark = timeMark;

            invalidate();
        }
    }

    public RangeDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(RangeDelegate value) {
        delegate = value;
    }

    /**
     * This getter and setter pair is the "dragZoomFactor" property that animateZoom animates.
     */
    public final float getDragZoomFactor() {
        return getZoomFactor();
    }

    public final void setDragZoomFactor(float value) {
        setZoomAt(value, dragZoomTime);
    }

    public long getMaximumDuration() {
        return maximumDuration;
    }

    /**
     * Rebuilds the layout and drops thumbnails; the current range is not clamped to the new
     * maximum.
     */
    public void setMaximumDuration(long value) {
        if (maximumDuration != value) {
            maximumDuration = value;
            invalidateLayout();
        }
    }

    public long getMinimumTimeRangeDuration() {
        return minimumTimeRangeDuration;
    }

    /**
     * The new minimum applies from the next updateDrag and changes how drawRange shapes the caps.
     */
    public void setMinimumTimeRangeDuration(long value) {
        if (minimumTimeRangeDuration != value) {
            // a minimum duration of zero or less is treated as 0
            minimumTimeRangeDuration = Math.max(value, 0);
        }
    }

    public final int getTimeFloaterAlpha() {
        return timeFloaterAlpha;
    }

    /**
     * Target of the floater fade animation; it redraws only when the value changes.
     */
    public final void setTimeFloaterAlpha(int alpha) {
        if (alpha != timeFloaterAlpha) {
            timeFloaterAlpha = alpha;
            invalidate();
        }
    }

    public long getTimeRangeStart() {
        return timeRangeStart;
    }

    /**
     * Clamps to 0 through maximumDuration as it is at the time of the call, so with a maximum of 0
     * every value becomes 0 and the maximum should be set first. The value is not checked against
     * the stop and no delegate call is made; it is also recorded as the range a double tap can
     * restore.
     */
    public void setTimeRangeStart(long value) {
        final long oldValue = timeRangeStart;

        long newValue = Math.max(Math.min(value, maximumDuration), 0);

        if (oldValue != newValue) {
            timeRangeStart = newValue;
            lastSetStart = newValue;
            invalidate();
        }
    }

    public long getTimeRangeStop() {
        return timeRangeStop;
    }

    /**
     * Clamped and recorded the same way as setTimeRangeStart, so a stop of 25 s with a 20 s
     * maximum becomes 20 s.
     */
    public void setTimeRangeStop(long value) {
        final long oldRangeStop = timeRangeStop;

        long newRangeStop = Math.max(Math.min(value, maximumDuration), 0);

        if (oldRangeStop != newRangeStop) {
            timeRangeStop = newRangeStop;
            lastSetStop = newRangeStop;
            invalidate();
        }
    }

    public final int getTrimmerHandleRadius() {
        return trimmerHandleRadius;
    }

    /**
     * Target of the handle radius animation.
     */
    public final void setTrimmerHandleRadius(int radius) {
        if (radius != trimmerHandleRadius) {
            trimmerHandleRadius = radius;
            invalidate();
        }
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    /**
     * Changes the zoom and keeps the anchor time at the same screen x. Example: the time sits at x
     * 536 with timelineLeft 36; the new origin is its zoomed position minus 500, so it stays at
     * 536. The value is clamped to the range 1 to 2 after the early equality check.
     */
    public void setZoomAt(float value, long time) {
        if (zoomFactor == value) {
            return;
        }
        int leftTimeX = timeToClampedX(time);

        int rightTimeX = timelineRight;
        int leftX = timelineLeft;

        double oldPixelRange = rightTimeX - leftX;

        value = Math.max(1.0F, Math.min(value, 2.0F));
        zoomFactor = value;
        zoomAnchorTime = time;

        int newOrigin = (int) (timeToPosition(time) - oldPixelRange * ((leftTimeX - leftX) / oldPixelRange));
        setTimelineViewportOrigin(newOrigin);

        invalidate();
    }

    /**
     * Shrinks the handles to nothing and turns off the handle hit zones until showHandles is
     * called.
     */
    public void hideHandles() {
        interactionLocked = true;
        animateTrimmerRadius(0);
    }

    /**
     * Picks the radius that fits the current gesture: interacting while a single handle is being
     * dragged, otherwise resting.
     */
    public void showHandles() {
        final int handleRadius;
        if (TOUCH_MODE_DRAG == touchMode) {
            switch (activeHandle) {
                case TRIMMER_HANDLE_LEFT:
                case TRIMMER_HANDLE_RIGHT:
                    handleRadius = trimmerInteractingRadius;
                    break;
                default:
                    handleRadius = restingHandleRadius;
                    break;
            }
        } else {
            handleRadius = restingHandleRadius;
        }

        interactionLocked = false;
        animateTrimmerRadius(handleRadius);
    }

    /**
     * The finished animator is matched by identity so only its own field is cleared.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation == trimmerAnimator) {
            trimmerAnimator = null;
        } else if (animation == floaterAnimator) {
            floaterAnimator = null;
        } else if (animation == zoomAnimator) {
            zoomAnimator = null;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // A cancelled animation clears its field just as a finished one does.
        onAnimationEnd(animation);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {}

    @Override
    public void onAnimationStart(Animator animation) {}

    /**
     * Takes the token from onThumbnailRequested; any other object fails the cast. A null image
     * marks the time as failed. clearThumbnails and invalidateLayout leave failedThumbnailTimes
     * as it is.
     */
    public void onThumbnailLoaded(Object thumbnail, Bitmap image) {
        ThumbnailEntry entry = (ThumbnailEntry) thumbnail;

        long time = entry.time;
        int height = sortedThumbnails.size();
        int foundIndex = height;

        thumbnailCache.remove(time); // the request is no longer pending
        if (null != image) {
            // Keep the list sorted by time; an entry with the same time is replaced.
            boolean timeExists = false;
            int i = 0;

            while (i < height) {
                final long entryTime = sortedThumbnails.get(i).time;

                if (entryTime == time) {
                    timeExists = true;
                    foundIndex = i;
                    break;
                }

                if (entryTime > time) {
                    // Example with times 0, 100 and 300: a load for 200 stops at index 2 and goes
                    // between 100 and 300; a time later than all entries keeps the index at the
                    // list size and is appended.
                    foundIndex = i;
                    break;
                }

                ++i;
            }

            entry.thumbnail = image;

            if (timeExists) {
                sortedThumbnails.set(foundIndex, entry);
            } else {
                sortedThumbnails.add(foundIndex, entry);
            }
        } else {
            // remember the failure so this time is not requested again
            failedThumbnailTimes.add(time);
        }

        invalidate();
    }

    public TimeRangeSelectorView(Context context) {
        this(context, null);
    }

    public TimeRangeSelectorView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * Sets defaults in density-independent pixels, lets XML attributes override them, and then
     * derives values from the final thickness.
     */
    public TimeRangeSelectorView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
        // The default minimum range is three seconds.
        minimumTimeRangeDuration = 3 * MICROS_PER_SECOND;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        trimmerThickness = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, displayMetrics));
        trimmerInteractingRadius = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12F, displayMetrics));
        trimmerColor = 0xffffffff;
        timelineBackgroundColor = 0xff333333;
        veilColor = 0x4c000000;
        touchSlop = (int) (Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8F, displayMetrics)));
        edgeScrollMargin = (int) (Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30F, displayMetrics)));
        edgeScrollSpeed = (int) (Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, displayMetrics)));
        shadowWidth = (int) (Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics)));
        timeFloaterCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2F, displayMetrics);
        timeFloaterHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, displayMetrics);
        timeFloaterVerticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5F, displayMetrics);
        timeFloaterVerticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, displayMetrics);
        timeFloaterTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        timeFloaterTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15F, displayMetrics));
        timeFloaterTextPaint.setColor(0xff666666);
        timeMarkWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3F, displayMetrics);
        timeMarkColor = 0xffdddddd;
        // Starting capacities only; the collections grow as needed.
        thumbnailCache = new LongSparseArray<ThumbnailEntry>(THUMBNAIL_REQUEST_LIMIT);
        sortedThumbnails = new ArrayList<ThumbnailEntry>(8);
        failedThumbnailTimes = new HashSet<Long>(THUMBNAIL_REQUEST_LIMIT);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // SRC_OVER draws each shape over what is already on the canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        if (null != attributes) {
            TypedArray array = context.obtainStyledAttributes(attributes, R.styleable.TimeRangeSelectorView);

            // The TypedArray is recycled in finally, even when reading an attribute throws.
            try {
                trimmerThickness = array.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_trimmerThickness,
                        trimmerThickness);
                trimmerInteractingRadius = array.getDimensionPixelSize(
                        R.styleable.TimeRangeSelectorView_trimmerHandleInteractingRadius, trimmerInteractingRadius);
                trimmerColor = array.getColor(R.styleable.TimeRangeSelectorView_trimmerColor, trimmerColor);
                timelineBackgroundColor = array.getColor(R.styleable.TimeRangeSelectorView_timelineBackgroundColor,
                        timelineBackgroundColor);
                veilColor = array.getColor(R.styleable.TimeRangeSelectorView_veilColor, veilColor);
                // The corner radius is read as a whole pixel size, so the default's fraction is
                // truncated.
                timeFloaterCornerRadius = array.getDimensionPixelSize(
                        R.styleable.TimeRangeSelectorView_timeFloaterCornerRadius, (int) timeFloaterCornerRadius);
                timeFloaterHorizontalPadding = array.getDimensionPixelSize(
                        R.styleable.TimeRangeSelectorView_timeFloaterHorizontalPadding, timeFloaterHorizontalPadding);
                timeFloaterVerticalPadding = array.getDimensionPixelSize(
                        R.styleable.TimeRangeSelectorView_timeFloaterVerticalPadding, timeFloaterVerticalPadding);
                timeFloaterVerticalOffset = array.getDimensionPixelSize(
                        R.styleable.TimeRangeSelectorView_timeFloaterVerticalOffset, timeFloaterVerticalOffset);
                timeFloaterTextPaint.setTextSize(array.getDimensionPixelSize(
                        R.styleable.TimeRangeSelectorView_timeFloaterTextSize, (int) timeFloaterTextPaint.getTextSize()));
                timeFloaterTextPaint.setColor(array.getColor(R.styleable.TimeRangeSelectorView_timeFloaterTextColor,
                        timeFloaterTextPaint.getColor()));
                timeMarkWidth = array.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeMarkWidth, timeMarkWidth);
                timeMarkColor = array.getColor(R.styleable.TimeRangeSelectorView_timeMarkColor, timeMarkColor);
            }

            finally {
                array.recycle();
            }
        }

        // Computed after the attributes are read so it follows an overridden thickness.
        halfTrimmerThickness = trimmerThickness / 2;

        // Each gradient runs left to right across shadowWidth, with the first color at the left
        // end; onDraw sets their bounds each time it draws them.
        leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xbb000000, 0x000000});
        rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x000000, 0xbb000000});

        setOnTouchListener(this);
    }
}
