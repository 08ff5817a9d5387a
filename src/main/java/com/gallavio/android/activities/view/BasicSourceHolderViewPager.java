/*
 * A ViewPager over fragments from a SourceHolderPagerAdapter that changes its scroll handling
 * while the current page's fragment is zoomed in. getCurrentSourceHolderFragment feeds
 * isCurrentPageLocked, which canScroll consults; errors in touch interception are logged instead
 * of thrown.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.android.activities.SourceHolderPagerAdapter;
import com.gallavio.util.LogUtils;

public class BasicSourceHolderViewPager extends ViewPager {

    public BasicSourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A page counts as locked when its fragment reports isZoomedIn(). Without an adapter or a
     * fragment it is never locked.
     */
    protected boolean isCurrentPageLocked() {
        SourceHolderFragment sourceHolderFragment = getCurrentSourceHolderFragment();
        return sourceHolderFragment != null ? sourceHolderFragment.isZoomedIn() : false;
    }

    /**
     * While locked, this reports that no nested view can scroll, so ViewPager does not defer a
     * horizontal drag to a child; otherwise ViewPager's own child check decides.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return !isCurrentPageLocked() ? super.canScroll(v, checkV, dx, x, y) : false;
    }

    /**
     * The adapter is cast, so it must be a SourceHolderPagerAdapter; without an adapter this
     * returns null.
     */
    public SourceHolderFragment getCurrentSourceHolderFragment() {
        SourceHolderPagerAdapter adapter = (SourceHolderPagerAdapter)getAdapter();
        if (adapter == null) {
            return null;
        }

        return adapter.getPageAt(getCurrentItem());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            LogUtils.logException("BasicSourceHolderViewPager", "Catched touch exception", e);
            return false;
        }
    }

    /**
     * For example, SourceHolderViewPager sets a 50-pixel margin, so a 1080-pixel-wide pager has
     * ViewPager lay out against 1030.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The widths are passed on without the page margin.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }
}
