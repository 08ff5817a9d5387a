package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a grid table: its cells side by side in equal columns, columnSpacing apart, each
 * cellAspectRatio times as high as it is wide. A row knows the rows shown above and below it.
 */
public class TableRowView extends ViewGroup {

    private int columnSpacing;
    private float cellAspectRatio = 1.0f;
    private TableRowView previousRow;
    private TableRowView nextRow;

    public TableRowView(Context context) {
        super(context);
    }

    public void setColumnSpacing(int columnSpacing) {
        this.columnSpacing = columnSpacing;
        requestLayout();
    }

    public void setCellAspectRatio(float cellAspectRatio) {
        this.cellAspectRatio = cellAspectRatio;
        requestLayout();
    }

    /** The row shown below this one: the one set, else the list's next row on screen. */
    public TableRowView getNextRow() {
        return nextRow != null ? nextRow : neighbour(1);
    }

    public void setNextRow(TableRowView nextRow) {
        this.nextRow = nextRow;
    }

    /** The row shown above this one: the one set, else the list's previous row on screen. */
    public TableRowView getPreviousRow() {
        return previousRow != null ? previousRow : neighbour(-1);
    }

    public void setPreviousRow(TableRowView previousRow) {
        this.previousRow = previousRow;
    }

    private TableRowView neighbour(int step) {
        if (!(getParent() instanceof ViewGroup)) {
            return null;
        }
        ViewGroup list = (ViewGroup) getParent();
        int index = list.indexOfChild(this) + step;
        View row = index >= 0 && index < list.getChildCount() ? list.getChildAt(index) : null;
        return row instanceof TableRowView ? (TableRowView) row : null;
    }

    private int cellWidth(int width) {
        int columns = getChildCount();
        return columns == 0 ? 0 : (width - getPaddingLeft() - getPaddingRight() - columnSpacing * (columns - 1)) / columns;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellWidth = cellWidth(width);
        int cellHeight = (int) (cellWidth * cellAspectRatio);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, cellHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = cellWidth(r - l);
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View cell = getChildAt(i);
            cell.layout(x, getPaddingTop(), x + cellWidth, getPaddingTop() + cell.getMeasuredHeight());
            x += cellWidth + columnSpacing;
        }
    }
}
