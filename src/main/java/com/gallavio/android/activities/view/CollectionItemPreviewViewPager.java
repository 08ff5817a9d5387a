/*
 * A ViewPager of CollectionItemPreviewFragment pages that stops deferring drags to nested views
 * while the current preview is zoomed. It takes that fragment from a CollectionPagerAdapter and
 * measures pages without the margin.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.CollectionItemPreviewFragment;

import adapter.CollectionPagerAdapter;

public class CollectionItemPreviewViewPager extends ViewPager {

    public CollectionItemPreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The margin is in pixels, and onSizeChanged subtracts it, so a 1080-pixel pager reports
        // 1030 to ViewPager.
        setPageMargin(50);
    }

    protected boolean isCurrentPageLocked() {
        CollectionItemPreviewFragment CollectionItemPreviewFragment = getCurrentCollectionItemPreviewFragment();
        return CollectionItemPreviewFragment != null ? CollectionItemPreviewFragment.isZoomed() : false;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return !isCurrentPageLocked() ? super.canScroll(v, checkV, dx, x, y) : false;
    }

    public CollectionItemPreviewFragment getCurrentCollectionItemPreviewFragment() {
        CollectionPagerAdapter adapter = (CollectionPagerAdapter)getAdapter();
        if (adapter == null) {
            return null;
        }

        // The adapter is cast to CollectionPagerAdapter and its fragment to
        // CollectionItemPreviewFragment, so other types fail with ClassCastException.
        return (CollectionItemPreviewFragment)adapter.getOrCreateFragment(getCurrentItem());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The widths are passed on without the page margin.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }
}
