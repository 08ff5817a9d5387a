/*
 * Drives a timeline fast-scroll handle for a RecyclerView, built on GalleryFastScroller. Every
 * touch on the scroller goes through dispatchTouchEvent, which shifts and clamps it to the bar. A
 * down is then hit-tested against the handle, while moves and ups go to the handle's own listener,
 * which scrolls the list and schedules fading. Scrolling the list by more than 10 px in one
 * callback also fades the scroller in and restarts a two-second hide. Both paths share the posted
 * showHandleTask and hideHandleTask.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.zefiro.R;

public class TimelineFastScroller extends GalleryFastScroller {

    /**
     * Wrapper around the handle; it serves as the scroll bucket and is hidden when the list is
     * short.
     */
    private final LinearLayout handleWrapper;

    public TimelineFastScroller(Context context) {
        super(context);

        // Only 90% of the background is drawn: ClipDrawable levels run from 0 to 10000, so level
        // 9000 leaves a tenth clipped.
        ClipDrawable drawable = new ClipDrawable(getResources().getDrawable(R.drawable.timeline_scroll_handle_background), 3, 1);
        drawable.setLevel(9000);
        mHandle.setBackground(drawable);
        mHandle.setOnTouchListener(new ScrollHandleTouchListener());

        handleWrapper = findViewById(R.id.timeline_scroll_handle_wrapper);
        // Clears any touch listener on the scroller itself; its touches are routed by the
        // dispatchTouchEvent override instead, and only the handle keeps a listener.
        setOnTouchListener(null);
        setVisibility(View.VISIBLE);

    }

    private void updateVisibility() {
        // Runs on every layout of the list. With a list 1000 px tall, a scroll range of 2500
        // exceeds 2000 and shows the wrapper, while 1800 hides it with GONE so it takes no space.
        if (recyclerView != null) {
            //show the wrapper view only for big scrolling
            if (recyclerView.computeVerticalScrollRange() > recyclerView.getHeight() * 2) {
                handleWrapper.setVisibility(VISIBLE);
            } else {
                handleWrapper.setVisibility(GONE);
            }
        }
    }

    private boolean hitTestScrollBucket(final MotionEvent event) {
        // hit test the handle, with the event moved into the scroll bucket's coordinates
        Rect hitRect = new Rect();
        mHandle.getHitRect(hitRect);
        // getX and getY include translation, so subtracting them moves the touch into the
        // wrapper's frame, while getHitRect gives the handle's bounds in its parent's coordinates.
        // The y tested here is already shifted up by half the handle height by clampToTrack.
        return hitRect.contains((int)(event.getX() - getScrollBucket().getX()), (int) (event.getY() - getScrollBucket().getY()));
    }

    /**
     * Builds a new event whose y is shifted up by half the handle height, so the handle's centre
     * follows the finger. The y is then clamped to the mBar. For example, with an 80 px handle a
     * touch at 500 becomes 460. The x, action and times are kept.
     */
    private MotionEvent clampToTrack(MotionEvent event) {
        MotionEvent event1 = event;
        // Integer division: an 81 px handle shifts the touch by 40.
        float y = event1.getY() - mHandle.getHeight() / 2;
        if (y < mBar.getTop()) {
            y = mBar.getTop();
        } else if (y > mBar.getBottom()) {
            y = mBar.getBottom();
        }

        return MotionEvent.obtain(event1.getDownTime(), event1.getEventTime(),
                event1.getAction(), event1.getX(), y, event1.getMetaState());
    }


    /**
     * The indicator shows while dragging or settling and hides when idle. updateSectionIndicatorText runs for
     * every state, including ones not listed.
     */
    @Override
    public void onScrollStateChanged(int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                hideSectionIndicator();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                showSectionIndicator();
                break;
        }
        updateSectionIndicatorText();
    }

    private class ScrollHandleTouchListener implements View.OnTouchListener  {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // MOVE scrolls the list to the progress under the finger and cancels any pending hide,
            // fading in first if the scroller is fully transparent. UP hides at once when
            // updateToolbarForEvent returns true and otherwise after 2000 ms. Other actions fall
            // through, and true is returned for every event so the handle keeps the gesture.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    if (Float.compare(TimelineFastScroller.this.getAlpha(), 0f) == 0) {
                        post(showHandleTask);
                    }
                    removeCallbacks(hideHandleTask);
                    scrollTo(getScrollProgress(event), true);
                    break;
                case MotionEvent.ACTION_UP:
                    if (updateToolbarForEvent(event)) {
                        post(hideHandleTask);
                    } else {
                        postDelayed(hideHandleTask, 2000);
                    }
                    break;
            }
            return true;
        }

    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Every event, the down included, is shifted and clamped before any branch uses it.
        final MotionEvent ev = clampToTrack(event);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                return mHandle.dispatchTouchEvent(ev);
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down that misses the handle declines the gesture, so its
                // later moves and ups do not reach this view.
                return hitTestScrollBucket(ev);
            default:
                // Other actions, such as a cancel, are consumed without effect.
                return true;
        }
    }

    @Override
    protected View getScrollBucket() {
        return handleWrapper;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_timeline_fastscroller;
    }

    @Override
    protected void showIndicatorAndFadeIn() {
        showSectionIndicator();
    }

    /**
     * Posted at once or after 2000 ms by an up, or after 2000 ms by a large scroll. It is removed
     * on each drag move and large scroll, so a pending hide cannot fire mid-gesture.
     */
    private final Runnable hideHandleTask = new Runnable() {
        @Override
        public void run() {
            hideSectionIndicator();
            fadeOut();
        }
    };

    /**
     * Posted only when alpha is exactly 0, that is when the scroller is fully faded out.
     */
    private final Runnable showHandleTask = new Runnable() {
        @Override
        public void run() {
            fadeIn();
        }
    };

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Small scroll steps are ignored: dy 6 changes nothing, while dy -15 fades in if
                // hidden and pushes the hide back to 2000 ms from now.
                if (Math.abs(dy) > 10) {
                    if (Float.compare(TimelineFastScroller.this.getAlpha(), 0f) == 0) {
                        post(showHandleTask);
                    }
                    removeCallbacks(hideHandleTask);
                    postDelayed(hideHandleTask, 2000);
                }
            }
        });

        // Rechecks the wrapper's visibility on every layout pass, since the scroll range changes
        // as items are added or resized.
        this.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                TimelineFastScroller.this.updateVisibility();
            }
        });

    }

}
