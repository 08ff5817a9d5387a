/*
 * A vertical fast scroller for a RecyclerView grid that works in two directions. Dragging on the
 * scroller turns the touch Y into a fraction, and scrollTo maps that fraction to a row-aligned
 * adapter position and jumps there. Scroll updates from the RecyclerView go the other way:
 * GridScrollProgressCalculator turns the view's offset and range into a clamped progress, and
 * moveHandleToPosition places mHandle from it. Both calculators are always rebuilt together from
 * one VerticalScrollBoundsProvider, either on resize or after the first layout. The scroller
 * starts fully transparent, fades in on touch-down or while the list scrolls, and fades out when
 * the list goes idle or the touch lifts.
 */
package com.gallavio.android.source.media.gallery;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import adapter.SectionProvider;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

import xyz.danoz.recyclerviewfastscroller.calculation.position.VerticalScreenPositionCalculator;

import xyz.danoz.recyclerviewfastscroller.calculation.progress.ScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.calculation.progress.VerticalScrollProgressCalculator;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;
import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class GalleryFastScroller extends VerticalRecyclerViewFastScroller {

    /**
     * Stays null until setRecyclerView; scrollTo and touch moves check for null before using it.
     */
    protected RecyclerView recyclerView;

    /**
     * Smoothed scroll offset and range, both scaled by the span count. They are seeded in
     * setRecyclerView and averaged with each new reading in computeScrollProgress.
     */
    private float scrollOffset;

    private float scrollRange;

    /**
     * Null until a range is first built. Touch progress and handle placement then share the same
     * bounds because initCalculators creates both calculators together.
     */
    private GridScrollProgressCalculator progressCalculator;

    private VerticalScreenPositionCalculator positionCalculator;

    private TextSectionIndicator sectionIndicator;

    /**
     * Only showSectionIndicator checks this flag; hideSectionIndicator hides regardless.
     */
    private boolean sectionIndicatorShown;

    /**
     * Optional. When set, its header height shortens the range built after first layout, and it
     * receives toolbar show and hide requests.
     */
    private FastScrollerContainer fastScrollerContainer;

    public GalleryFastScroller(Context context) {
        super(context);
        setOnTouchListener(new ScrollerTouchListener());
        // getStartAlpha returns 0, so the scroller is invisible until the first fadeIn.
        setAlpha(getStartAlpha());

        // allow children to be drawn outside this view
        setClipChildren(false);
        // let children draw into the padding
        setClipToPadding(false);
    }

    /**
     * A null section hides the indicator instead of showing text; otherwise the text is the
     * section's toString.
     */
    private void updateSection(SectionProvider.Section2 section) {
        if (sectionIndicator != null) {
            if (section != null) {
                sectionIndicator.setSection(section.toString());
            } else {
                sectionIndicator.hide();
            }
        }
    }

    /**
     * If the move would pass the top or bottom of mBar, the bucket is pinned there; otherwise it
     * moves up by yDelta, e.g. a delta of 40 moves it 40 px up and a delta of -40 moves it 40 px
     * down.
     */
    private void moveBucketBy(float yDelta) {
        float upYCoord = getScrollBucket().getY() - yDelta;

        if (upYCoord < mBar.getTop()) {
            setScrollBucketY(mBar.getTop());
        } else if (upYCoord > mBar.getBottom()) {
            setScrollBucketY(mBar.getBottom());
        } else {
            setScrollBucketY(upYCoord);
        }

    }

    /**
     * Returns the smallest first-completely-visible position; for a staggered grid this is the
     * minimum across all spans. Any other layout manager leaves Integer.MAX_VALUE, which is still
     * passed on to sectionAt.
     */
    private int getMinFirstFullyVisiblePosition() {
        int minPosition = Integer.MAX_VALUE;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            minPosition = minPosition(((StaggeredGridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPositions(null));
        } else if (layoutManager instanceof GridLayoutManager) {
            minPosition = ((GridLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            minPosition = ((LinearLayoutManager) layoutManager).findFirstCompletelyVisibleItemPosition();
        }

        return minPosition;
    }

    /**
     * For {5, 3, 4} the result is 3; an empty array gives Integer.MAX_VALUE.
     */
    private int minPosition(int[] positions) {
        int minPosition = Integer.MAX_VALUE;
        for (int position : positions) {
            if (position < minPosition) {
                minPosition = position;
            }
        }
        return minPosition;
    }

    private SectionProvider.Section2 getFirstVisibleSection() {
        int minFirstFullyVisiblePosition = getMinFirstFullyVisiblePosition();
        // The adapter must implement SectionProvider, or this cast throws ClassCastException.
        return ((SectionProvider) recyclerView.getAdapter()).sectionAt(minFirstFullyVisiblePosition);
    }

    /**
     * The range bottom keeps the whole bucket plus 10 px inside the lower of mBar's bottom and this
     * view's bottom. Example: mBar bottom 1200, view bottom 1100, mHandle height 80 gives 1100 - 80 - 10 =
     * 1010.
     */
    private VerticalScrollBoundsProvider createFullRange() {
        int bottomPadding = 10;
        int rangeBottom = Math.min(mBar.getBottom(), getBottom()) - mHandle.getHeight() - bottomPadding;
        return new VerticalScrollBoundsProvider(mBar.getTop(), rangeBottom);
    }

    /**
     * Like the full range, but measured from this view's bottom only, and it also leaves room for
     * the container's header when one is set. Example: bottom 1100, mHandle height 80, header 120 gives
     * 890.
     */
    private VerticalScrollBoundsProvider createRangeAboveContainer() {
        int bottomPadding = 10;
        // Uses float because the header height may be subtracted below.
        float rangeBottom = getBottom() - bottomPadding - mHandle.getHeight();
        if (fastScrollerContainer != null) {
            View headerView = fastScrollerContainer.getHeaderView();
            if (headerView != null) {
                rangeBottom -= headerView.getHeight();
            }
        }
        return new VerticalScrollBoundsProvider(mBar.getTop(), rangeBottom);
    }

    /**
     * Both calculators must come from the same bounds, so that a touch's progress and the handle's
     * Y for that progress agree.
     */
    private void initCalculators(VerticalScrollBoundsProvider range) {
        progressCalculator = new GridScrollProgressCalculator(range);
        positionCalculator = new VerticalScreenPositionCalculator(range);
    }

    /**
     * A LinearLayoutManager, or any other layout manager, counts as a single column.
     */
    private int getSpanCount(RecyclerView recyclerView) {
        int spanCount = 1;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof GridLayoutManager) {
            spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
        }
        return spanCount;
    }

    private int getTargetPosition(float fraction, int numColumns) {
        // Scales the item count by the fraction, then rounds down to the start of a row. With 103
        // items, fraction 0.5 and 3 columns, 51.5 truncates to 51, and 51 / 3 * 3 = 51. With 99
        // items and fraction 1, the result 99 equals the count and drops to 98; with zero items it
        // becomes -1.
        int targetPosition = ((int) (recyclerView.getAdapter().getItemCount() * fraction)) / numColumns * numColumns;
        if (targetPosition == recyclerView.getAdapter().getItemCount()) {
            targetPosition--;
        }
        return targetPosition;
    }

    private float computeScrollProgress(RecyclerView recyclerView, int numColumns) {
        // All three values carry the same span-count factor, so the factor cancels in the final
        // ratio as long as the span count does not change between calls.
        float offset = recyclerView.computeVerticalScrollOffset() * numColumns;
        float extent = recyclerView.computeVerticalScrollExtent() * numColumns;
        float range = recyclerView.computeVerticalScrollRange() * numColumns;

        // Average with the previous values to smooth the progress.
        scrollOffset = (scrollOffset + offset) / 2f;
        scrollRange = (scrollRange + range) / 2f;

        // The extent is not smoothed. Example: smoothed offset (400+600)/2 = 500, smoothed range
        // 3000, extent 1000 gives 500 / 2000 = 0.25. The result may fall outside 0 to 1 and is
        // clamped by the caller.
        return scrollOffset / (scrollRange - extent);
    }

    private void setScrollBucketY(float y) {
        getScrollBucket().setY(y);
    }

    /**
     * Idle hides the indicator and fades out; dragging or settling shows the indicator and fades
     * in. The section text is refreshed for every state, including unlisted ones.
     */
    public void onScrollStateChanged(int state) {
        switch (state) {
            case RecyclerView.SCROLL_STATE_IDLE:
                hideSectionIndicator();
                fadeOut();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                showSectionIndicator();
                fadeIn();
                break;
        }
        updateSectionIndicatorText();
    }

    /**
     * A touch within 10 px of mBar's top shows the toolbar, and one within 10 px of its bottom hides
     * it. Returns whether either happened.
     */
    protected boolean updateToolbarForEvent(MotionEvent event) {
        int offset = 10;
        float visibleTop = mBar.getTop();
        // The top test runs first, so a touch near both edges of a bar shorter than 20 px shows
        // the toolbar.
        if (event.getY() - offset <= visibleTop) {
            setToolbarVisible(true);
            return true;
        } else if (event.getY() + offset >= mBar.getBottom()) {
            setToolbarVisible(false);
            return true;
        }

        return false;
    }

    protected void fadeIn() {
        if (shouldFadeIn()) {
            // Cancels any running fade so this one takes over. The new fade starts from the alpha
            // property, which a view Animation does not change while it runs.
            clearAnimation();
            Animation fadeAnim = new AlphaAnimation(getAlpha(), 1);
            fadeAnim.setInterpolator(new DecelerateInterpolator());
            fadeAnim.setDuration(600);
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A view Animation only changes how the view is drawn, so the final alpha is
                    // written to the property to keep it after the animation ends.
                    setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(fadeAnim);
        }
    }

    protected void fadeOut() {
        if (shouldFadeOut()) {
            clearAnimation();
            Animation fadeAnim = new AlphaAnimation(getAlpha(), 0);
            fadeAnim.setInterpolator(new DecelerateInterpolator());
            fadeAnim.setDuration(600);
            fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Makes the view visible for the animation, because a previous fadeOut may
                    // have left it GONE.
                    setVisibility(VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setAlpha(0f);
                    // GONE takes the scroller out of layout and touch handling until a later
                    // fadeIn makes it VISIBLE again.
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(fadeAnim);
        }
    }

    protected void showSectionIndicator() {
        if (sectionIndicatorShown && sectionIndicator != null) {
            sectionIndicator.show();
        }
    }

    protected void hideSectionIndicator() {
        if (sectionIndicator != null) {
            sectionIndicator.hide();
        }
    }

    protected void updateSectionIndicatorText() {
        if (sectionIndicator != null) {
            // Reads the first visible position from recyclerView, so recyclerView must already be
            // set whenever an indicator exists.
            updateSection(getFirstVisibleSection());
        }
    }

    @Override
    public void moveHandleToPosition(float progress) {
        // Negative progress is ignored, and nothing moves until the calculators exist.
        if (positionCalculator != null && progress >= 0) {
            setScrollBucketY(positionCalculator.getYPositionFromScrollProgress(progress));
        }
    }

    @Override
    protected void onCreateScrollProgressCalculator() {
        // Resizes use the full range; the first layout uses createRangeAboveContainer instead.
        initCalculators(createFullRange());
    }

    @Override
    public void scrollTo(float fraction, boolean adjustToSectionStart) {
        if (recyclerView == null) {
            return;
        }

        int numColumns = getSpanCount(recyclerView);
        int targetPosition = getTargetPosition(fraction, numColumns);
        // scrollToPosition jumps to the position without animating.
        recyclerView.scrollToPosition(targetPosition);
        updateSectionIndicatorText();

        // Show the indicator again, it may have been hidden on ACTION_DOWN.
        showIndicatorAndFadeIn();
    }

    /**
     * mHandle is the view that moveBucketBy and moveHandleToPosition reposition.
     */
    protected View getScrollBucket() {
        return mHandle;
    }

    @Override
    protected ScrollProgressCalculator getScrollProgressCalculator() {
        return progressCalculator;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A real resize rebuilds the full range and shifts the bucket by the height change. The
        // first layout (also the first with a height, after one at 0 px), or an unchanged height,
        // waits for this view's layout instead, which lays out mHandle and mBar before the range
        // is built (mHandle's own layout does not run again when only this view's height changes).
        if (oldh != h && oldh != 0) {
            onCreateScrollProgressCalculator();
            // The bucket shifts by the height change. For example, shrinking from 1200 to 1100
            // gives 100, which moves it 100 px up, clamped to mBar.
            moveBucketBy(oldh - h);
        } else {
            // we are still doing first layout
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    initCalculators(createRangeAboveContainer());
                    // The listener removes itself after its first callback, so each registration
                    // builds the range only once.
                    removeOnLayoutChangeListener(this);
                }
            });

        }

    }

    protected void showIndicatorAndFadeIn() {
        showSectionIndicator();
        fadeIn();
    }

    public void setFastScrollerContainer(FastScrollerContainer container) {
        this.fastScrollerContainer = container;
    }

    @Override
    public void setRecyclerView(RecyclerView recyclerView) {
        super.setRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Seeding with the current values keeps the first average from being halved toward 0.
        // Unseeded, a first offset of 600 would average to 300.
        this.scrollOffset = recyclerView.computeVerticalScrollOffset() * getSpanCount(recyclerView);
        this.scrollRange = recyclerView.computeVerticalScrollRange() * getSpanCount(recyclerView);
    }

    @Override
    public void setSectionIndicator(SectionIndicator sectionIndicator) {
        super.setSectionIndicator(sectionIndicator);
        // Any SectionIndicator that is not a TextSectionIndicator throws ClassCastException here.
        this.sectionIndicator = (TextSectionIndicator) sectionIndicator;
    }

    public void setSectionIndicatorShown(boolean shown) {
        this.sectionIndicatorShown = shown;
    }

    protected void setToolbarVisible(boolean visible) {
        if (fastScrollerContainer != null) {
            fastScrollerContainer.setToolbarShown(visible);
        }
    }

    private boolean shouldFadeIn() {
        return true;
    }

    private boolean shouldFadeOut() {
        return true;
    }

    /**
     * Used as the constructor's initial alpha.
     */
    protected float getStartAlpha() {
        return 0;
    }

    /**
     * Implemented by the view hosting the scroller; it supplies the header and reacts to toolbar
     * requests.
     */
    public interface FastScrollerContainer {

        void setToolbarShown(boolean shown);

        View getHeaderView();

    }

    /**
     * Extends the base progress from a touch: on upward moves it subtracts the share of items
     * currently on screen, while downward and unmoved touches keep the base fraction.
     */
    private class GridScrollProgressCalculator extends VerticalScrollProgressCalculator {

        /**
         * Starts at 0, so the first touch at any Y of 0 or more counts as not moving up.
         */
        private float lastTouchY;

        private GridScrollProgressCalculator(VerticalScrollBoundsProvider scrollBucketBounds) {
            super(scrollBucketBounds);
        }

        @Override
        public float calculateScrollProgress(MotionEvent e) {
            float fraction = super.calculateScrollProgress(e);

            // if the touch has not moved up, return the fraction unchanged
            if (lastTouchY <= e.getY()) {
                lastTouchY = e.getY();
                return fraction;
            }
            lastTouchY = e.getY();

            // Adjust the fraction by the share of items visible in the current viewport.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                return fraction;
            }

            float itemCount = recyclerView.getAdapter().getItemCount();
            float visibleItemCount = countVisibleItems(recyclerView);
            float itemRatio = visibleItemCount / itemCount;
            // Example: fraction 0.6 with 20 of 200 items visible gives 0.6 - 0.1 = 0.5. A fraction
            // of 0.05 with the same counts clamps to 0.
            return Math.max(0f, fraction - itemRatio);
        }

        private int countVisibleItems(RecyclerView recyclerView) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager.getChildCount() == 0) {
                // An empty layout counts as zero visible items, so the fraction is left unchanged.
                return 0;
            }
            if (layoutManager instanceof androidx.recyclerview.widget.LinearLayoutManager) {
                // This case works both for LinearLayoutManager and GridLayoutManager
                LinearLayoutManager gridLayoutManager = (LinearLayoutManager) layoutManager;
                int firstPosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
                int lastPosition = gridLayoutManager.findLastCompletelyVisibleItemPosition();
                // Both positions are inclusive, so first 10 and last 29 give 20 items.
                return lastPosition - firstPosition + 1;
            } else {
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                int[] lastPositions = staggeredGridLayoutManager.findLastCompletelyVisibleItemPositions(null);
                int[] firstPositions = staggeredGridLayoutManager.findFirstCompletelyVisibleItemPositions(null);
                int visibleItems = 0;
                for (int i = 0; i < lastPositions.length; i++) {
                    // Adds each span's inclusive count. For example, spans covering 0 to 4 and 1
                    // to 5 give 5 + 5 = 10.
                    visibleItems = visibleItems + (lastPositions[i] - firstPositions[i]) + 1;
                }
                return visibleItems;
            }
        }

        @Override
        public float calculateScrollProgress(RecyclerView recyclerView) {
            int numColumns = getSpanCount(recyclerView);
            // The raw progress comes from the smoothed offset and range and can leave the 0 to 1
            // range.
            float progress = computeScrollProgress(recyclerView, numColumns);

            // Clamp the progress to [0, 1]
            if (progress > 1f) {
                progress = 1f;
            } else if (progress < 0) {
                progress = 0;
            }

            return progress;
        }
    }

    /**
     * Consumes every touch on the scroller by always returning true.
     */
    private class ScrollerTouchListener implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Hide the section indicator while the scroller is touched.
                    hideSectionIndicator();
                    fadeIn();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float y = event.getY();
                    // Moves are applied only strictly inside mBar's top and bottom.
                    if (y > mBar.getTop() && y < mBar.getBottom() && recyclerView != null) {
                        float progress = getScrollProgress(event);
                        scrollTo(progress, true);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    showSectionIndicator();
                    fadeOut();
                    // Where the finger lifts decides whether the container shows or hides its
                    // toolbar.
                    updateToolbarForEvent(event);
                    break;
            }
            return true;
        }
      }

}
