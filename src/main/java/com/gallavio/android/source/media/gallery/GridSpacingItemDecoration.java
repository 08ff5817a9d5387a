package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Generic item decoration that defines a spacing around each grid item
 */
public class GridSpacingItemDecoration  extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // The layout manager must be a GridLayoutManager, or this cast throws ClassCastException.
        int spanCount = ((GridLayoutManager)parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildLayoutPosition(view); // item position

        // Views without a layout position keep their offsets unchanged.
        if (position >= 0) {
            int row = position / spanCount;
            // set the top margin to all items in the first row
            if (row == 0) {
                outRect.top = spacing;
            }
            // half the spacing on each side
            outRect.left = spacing / 2;
            outRect.right = spacing / 2;

            // bottom margin is always set
            outRect.bottom = spacing;
        }
    }
}
