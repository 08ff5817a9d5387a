package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager that listens to its own page changes. It adds a 50 px page margin to the behavior of the
 * base class.
 */
public class SourceHolderViewPager extends BasicSourceHolderViewPager implements ViewPager.OnPageChangeListener {

    private ViewPager.OnPageChangeListener pageScrollListener;

    public SourceHolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageMargin(50);
        // Always this view itself, since nothing reassigns it.
        pageScrollListener = this;
        // Not registered as its own listener: its onPageScrolled is also ViewPager's hook, which
        // calls super and so the listeners again (endless recursion on the first layout).
    }

    public ViewPager.OnPageChangeListener getOnPageScrollListener() {
        return pageScrollListener;
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position Position index of the first page currently being displayed.
     *                 Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only forwards to ViewPager, keeping its default scroll handling.
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        // stub for ViewPager.OnPageChangeListener
    }

    @Override
    public void onPageSelected(int i) {
        // stub for ViewPager.OnPageChangeListener
    }
}
