/*
 * Adds the same spacing on all four sides of each item that has a layout position. Neighbouring
 * items therefore end up twice the spacing apart, for example 16 px for a spacing of 8.
 */
package com.gallavio.android.source.media.gallery;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        // A negative position means the view has no layout position, and it keeps zero offsets.
        if (position >= 0) {
            outRect.top = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        }
    }
}
