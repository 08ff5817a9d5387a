/*
 * Gives each grid cell offsets so that every gap between columns adds up to the horizontal spacing
 * and every gap between rows equals the vertical spacing. The outer insets go only on cells in the
 * first or last column and the first or last row. Cells are placed by adapter position, filling
 * rows left to right.
 */
package com.altarel.IMP.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps between the items of a grid of the given column count (horizontal between columns,
 * vertical between rows), and insets around the whole grid.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int horizontal;
    private final int vertical;
    private final int columns;
    private final Rect insets = new Rect();

    public GridSpacingDecoration(int horizontal, int vertical, int columns) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.columns = columns;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        insets.set(left, top, right, bottom);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views with no adapter position keep the rect they were given.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int count = state.getItemCount();
        int column = position % columns;
        int row = position / columns;
        // Used to give only the cells of the final row the bottom inset.
        int lastRow = (count - 1) / columns;
        // Splits the spacing so that each column's right offset plus the next column's left offset
        // equals horizontal. With 12 px and 3 columns, the (left, right) offsets are (0, 8), (4,
        // 4) and (8, 0), so every gap is 8 + 4 = 12 px.
        outRect.left = column * horizontal / columns;
        outRect.right = horizontal - (column + 1) * horizontal / columns;
        // Only rows after the first get a top offset, and none gets a bottom one, so each row gap
        // is exactly the vertical spacing.
        outRect.top = row > 0 ? vertical : 0;
        if (column == 0) outRect.left += insets.left;
        if (column == columns - 1) outRect.right += insets.right;
        if (row == 0) outRect.top += insets.top;
        if (row == lastRow) outRect.bottom += insets.bottom;
    }
}
