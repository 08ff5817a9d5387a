/*
 * A staggered grid layout manager that refuses vertical scrolling; horizontal scrolling is left to
 * the base class.
 */
package com.gallavio.android.activities;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

class NonScrollingGridLayoutManager extends StaggeredGridLayoutManager{
    public NonScrollingGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
