/*
 * Shows sectioned data as one flat ListView. The inner adapter turns each list position into a
 * section and a row by walking the data source's sections, giving each header its own position and
 * row index -1; the same walk counts positions and picks views and view types. Long presses, fed
 * from dispatchTouchEvent, may start a drag of a row. While a dragged picture is set, every touch
 * goes to the drag instead of the list, the picture is drawn over the rows at the finger, and the
 * delegate hears hover, drop and cancel.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list in sections: its data source gives the sections, each with an optional header view and
 * its rows. Views scrolled away are handed back to the data source (prepareViewForReuse) before
 * they are reused.
 */
public class TableView extends ListView {

    /**
     * Row view types must lie in 0 to getRowViewTypeCount()-1 and header types in 0 to
     * getSectionHeaderViewTypeCount()-1, because the adapter puts header types after the row types
     * in the one range the list recycles by.
     */
    public interface DataSource {
        int getNumberOfSections();

        int getNumberOfRowsForSection(int sectionIndex);

        int getRowViewType(int sectionIndex, int rowIndex);

        int getRowViewTypeCount();

        View getRowView(int sectionIndex, int rowIndex, View convertView, ViewGroup parent);

        boolean hasHeaderForSection(int sectionIndex);

        List<SectionIndexEntry> getSectionIndexEntries();

        int getSectionHeaderViewTypeCount();

        int getSectionHeaderViewType(int sectionIndex);

        View getSectionHeaderView(int sectionIndex, View convertView, ViewGroup parent);

        void prepareViewForReuse(View convertView);
    }

    /** An entry of the section index (fast scroll). */
    public static class SectionIndexEntry {
    }

    /**
     * Hears a drag of a row's cell: a long press starts it where the delegate allows it
     * (canDrag, then willFinishDrag gives the picture dragged; none, no drag), the rows the finger
     * enters and moves over are hovered, and lifting the finger drops it (didFinishDrag, over no row
     * with a null row view). Rows are given by their index in their section, points in the row's
     * coordinates.
     */
    public interface DragAndDropDelegate {
        boolean imageTable_canDrag(TableView tableView, int row, View rowView, PointF point);

        Bitmap imageTable_willFinishDrag(TableView tableView, int row, View rowView, PointF point);

        void imageTable_willStartDragHover(TableView tableView, int row, View rowView, PointF point);

        void imageTable_willFinishDragHover(TableView tableView, int row, View rowView, PointF point);

        void imageTable_didFinishDrag(TableView tableView, int row, View rowView, PointF point);

        void imageTable_didCancelDrag(TableView tableView, PointF point);
    }

    /** Where the list is scrolled to: its first visible position and that row's top. */
    public static class ScrollPosition {
        final int position;
        final int top;

        ScrollPosition(int position, int top) {
            this.position = position;
            this.top = top;
        }
    }

    private DragAndDropDelegate dragAndDropDelegate;
    private boolean dragAndDropEnabled;
    /**
     * A drag is in progress only while this is non-null; dispatchTouchEvent and dispatchDraw both
     * test it.
     */
    private Bitmap dragBitmap;
    /**
     * The view under the finger at the last touch, used to tell entering a row from moving within
     * it; it may be a header or null.
     */
    private View hoveredRow;
    /**
     * Last finger position in the list's coordinates, where the dragged picture is centred.
     */
    private float dragX;
    private float dragY;
    private final GestureDetector longPressDetector;

    private DataSource dataSource;
    private final SectionAdapter adapter = new SectionAdapter();

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fed every touch from dispatchTouchEvent before the list sees it, so a long press
        // anywhere in the list can start a drag.
        longPressDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                startDrag(e.getX(), e.getY());
            }
        });
        // Hands each view the list sets aside for reuse to the data source first, so it can reset
        // the view before getRowView or getSectionHeaderView gets it back as convertView.
        setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (dataSource != null) {
                    dataSource.prepareViewForReuse(view);
                }
            }
        });
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // The data source is stored before the adapter is set, because setAdapter makes the list
        // read the adapter's count and view type count at once.
        setAdapter(adapter);
    }

    /** Asks the data source again for every section and row. */
    public void reloadData() {
        adapter.notifyDataSetChanged();
    }

    public void setDragAndDropDelegate(DragAndDropDelegate delegate) {
        dragAndDropDelegate = delegate;
    }

    public void setDragAndDropEnabled(boolean enabled) {
        dragAndDropEnabled = enabled;
    }

    public ScrollPosition getScrollPosition() {
        View first = getChildAt(0);
        // Top is the first visible child's offset from the list's top, negative when that row is
        // partly scrolled off; with no children it is 0.
        return new ScrollPosition(getFirstVisiblePosition(), first != null ? first.getTop() : 0);
    }

    /** Scrolls back to a position getScrollPosition gave; null leaves the list where it is. */
    public void setScrollPosition(ScrollPosition scrollPosition) {
        if (scrollPosition != null) {
            setSelectionFromTop(scrollPosition.position, scrollPosition.top);
        }
    }

    /**
     * Runs on a long press. It stops if drag is off, no delegate is set, the press is over no row,
     * the press is on a section header (index -1), or the delegate refuses. Otherwise the
     * delegate's picture starts the drag at the press point, and the pressed row counts as already
     * hovered, so the first move within it is not reported as entering.
     */
    private void startDrag(float x, float y) {
        View rowView = rowViewAt(x, y);
        if (!dragAndDropEnabled || dragAndDropDelegate == null || rowView == null) {
            return;
        }
        int row = rowIndexOf(rowView);
        PointF point = pointIn(rowView, x, y);
        if (row < 0 || !dragAndDropDelegate.imageTable_canDrag(this, row, rowView, point)) {
            return;
        }
        dragBitmap = dragAndDropDelegate.imageTable_willFinishDrag(this, row, rowView, point);
        hoveredRow = rowView;
        dragX = x;
        dragY = y;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        longPressDetector.onTouchEvent(event);
        // With no drag the list handles the touch normally; during a drag the list never sees the
        // events, so it neither scrolls nor clicks rows, and returning true keeps the rest of the
        // gesture coming here.
        if (dragBitmap == null) {
            return super.dispatchTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        View rowView = rowViewAt(x, y);
        // Row -1 covers both no view under the finger and a section header; the point is in that
        // view's coordinates, or in the list's when the finger is over no view.
        int row = rowView != null ? rowIndexOf(rowView) : -1;
        PointF point = rowView != null ? pointIn(rowView, x, y) : new PointF(x, y);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragX = x;
                dragY = y;
                // Headers and gaps get no hover call but still become hoveredRow, so coming back
                // onto a row from them counts as entering it again.
                if (rowView != null && row >= 0) {
                    if (rowView != hoveredRow) {
                        dragAndDropDelegate.imageTable_willStartDragHover(this, row, rowView, point);
                    } else {
                        dragAndDropDelegate.imageTable_willFinishDragHover(this, row, rowView, point);
                    }
                }
                hoveredRow = rowView;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The drag ends before the delegate hears the drop, so during didFinishDrag the
                // picture is already gone and later touches reach the list; over a header the row
                // is -1 and the row view null.
                endDrag();
                dragAndDropDelegate.imageTable_didFinishDrag(this, row, row >= 0 ? rowView : null, point);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel, as when a parent takes over the gesture, ends the drag without a drop.
                endDrag();
                dragAndDropDelegate.imageTable_didCancelDrag(this, point);
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        dragBitmap = null;
        hoveredRow = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The picture is drawn after the children so it lies over them, centred on the finger: a
        // 100×60 picture at (200, 300) has its corner at (150, 270).
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, dragX - dragBitmap.getWidth() / 2f, dragY - dragBitmap.getHeight() / 2f, null);
        }
    }

    private View rowViewAt(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        // pointToPosition gives an adapter position, while children are indexed from the first
        // visible one, hence the subtraction.
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }

    /** The row's index in its section; -1 for a section header. */
    private int rowIndexOf(View rowView) {
        // Maps the view back to its list position and then, through the section walk, to its index
        // within its section.
        return adapter.locate(getPositionForView(rowView))[1];
    }

    private static PointF pointIn(View rowView, float x, float y) {
        // Subtracting the row's left and top turns a point in list coordinates into the row's own
        // coordinates.
        return new PointF(x - rowView.getLeft(), y - rowView.getTop());
    }

    /** The row and header views now on screen. */
    public List<View> getVisibleTableViewCells() {
        // Children in position order, top to bottom, headers included.
        List<View> cells = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            cells.add(getChildAt(i));
        }
        return cells;
    }

    private final class SectionAdapter extends BaseAdapter {

        /** {section, row} of a list position; row -1 is the section's header. */
        private int[] locate(int position) {
            // Walks the sections in order, taking one position for a header where there is one,
            // then the section's rows. With section 0 having a header and 2 rows and section 1 no
            // header and 3 rows: position 0 is {0, -1}, 2 is {0, 1}, 3 is {1, 0}, and 6 runs past
            // the end and throws. Each call costs one pass over the sections.
            for (int section = 0; section < dataSource.getNumberOfSections(); section++) {
                if (dataSource.hasHeaderForSection(section)) {
                    if (position == 0) {
                        return new int[] {section, -1};
                    }
                    position--;
                }
                int rows = dataSource.getNumberOfRowsForSection(section);
                if (position < rows) {
                    return new int[] {section, position};
                }
                position -= rows;
            }
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getCount() {
            if (dataSource == null) {
                return 0;
            }
            // Counts the same way locate walks, so every position below this count resolves; the
            // example above gives 1 + 2 + 0 + 3 = 6.
            int count = 0;
            for (int section = 0; section < dataSource.getNumberOfSections(); section++) {
                count += (dataSource.hasHeaderForSection(section) ? 1 : 0) + dataSource.getNumberOfRowsForSection(section);
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            // The item is the {section, row} pair from locate.
            return locate(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift when sections or rows are added or removed.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Row types take 0 to R-1 and header types R onward, R being the row type count; the
            // count is at least 1 because a list needs one type.
            return Math.max(1, dataSource == null ? 1
                    : dataSource.getRowViewTypeCount() + dataSource.getSectionHeaderViewTypeCount());
        }

        @Override
        public int getItemViewType(int position) {
            int[] at = locate(position);
            return at[1] < 0 ? dataSource.getRowViewTypeCount() + dataSource.getSectionHeaderViewType(at[0])
                    : dataSource.getRowViewType(at[0], at[1]);
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled, so the list does not treat them as clickable or selectable
            // rows.
            return locate(position)[1] >= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] at = locate(position);
            // convertView is passed through; the list hands back only a view of the same type, so
            // a header view only comes back for a header.
            return at[1] < 0 ? dataSource.getSectionHeaderView(at[0], convertView, parent)
                    : dataSource.getRowView(at[0], at[1], convertView, parent);
        }
    }
}
