package adapter;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.util.LogUtils;

/**
 * A {@link RecyclerView.Adapter} that exposes data from a {@link android.database.Cursor} to a
 * {@link RecyclerView} widget.
 *
 * @param <VH> a concrete subclass of {@link RecyclerView.ViewHolder} to apply to each item
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends CompositeAdapter.ChildAdapter<VH> {

    /**
     * May be null; isCursorValid checks this together with dataValid and whether the cursor is
     * closed.
     */
    protected Cursor cursor;
    protected boolean dataValid;
    private final DataSetObserver observer;

    /**
     * Instantiates a new recycler view adapter.
     *
     * @param cursor the underlying cursor
     */
    public CursorRecyclerAdapter(Cursor cursor) {
        this.cursor = cursor;
        // A null cursor starts invalid, so getItemCount reports 0 until a cursor is swapped in.
        dataValid = cursor != null;
        observer = new CursorChangeObserver();
        if (this.cursor != null) {
            this.cursor.registerDataSetObserver(observer);
        }
        // Stable ids come from getItemId, which reads column 0 of each row as a long.
        setHasStableIds(true);
    }

    /**
     * Switches cursors without closing the old one and returns it, or null, so the caller decides
     * whether to close it. Passing the current cursor again changes nothing and sends no
     * notification.
     */
    private Cursor swapCursor(Cursor newCursor) {
        if (newCursor == null && cursor == null) {
            return null;
        }
        if (newCursor != null && newCursor.equals(cursor)) {
            return cursor;
        }
        Cursor oldCursor = cursor;
        // Unregister first so the old cursor's change events no longer flip dataValid on this
        // adapter.
        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }
        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                newCursor.registerDataSetObserver(observer);
            }
            dataValid = true;
            notifyDataSetChanged();
        } else {
            dataValid = false;
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        if (isCursorValid()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        // Leaves the cursor on this row as a side effect. An invalid cursor or an unreachable
        // position throws instead of returning an id.
        if (!isCursorValid() || !cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        try {
            return cursor.getLong(0);
        } catch (Exception e) {
            // If column 0 cannot be read as a long, the error is logged and the parent class's id
            // is used instead.
            LogUtils.error("CursorRVAdapter", CursorRecyclerAdapter::itemIdErrorMessage, e);
            return super.getItemId(position);
        }
    }

    /**
     * Change the underlying cursor to a new cursor. If there is an existing cursor it will be
     * closed.
     *
     * @param cursor the new cursor to be used
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        // Skips closing when the old cursor is the same object as the new one, so a cursor passed
        // twice stays open.
        if (old != null && !old.equals(cursor)) {
            old.close();
        }
    }

    /**
     * Get the cursor associated with this adapter.
     *
     * @return the cursor
     */
    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Returns the text that can be displayed to represent the item type for an
     * item in the cursor, expecting the item type to be in column 1.
     *
     * @param cursor The cursor containing the data to display
     * @return The text that can be displayed to represent the item type
     */
    protected String getItemString(Cursor cursor) {
        try {
            // Reads whatever row the cursor is on. Any read failure is logged and returns null.
            return cursor.getString(1);
        } catch (Exception e) {
            LogUtils.error("CursorRVAdapter", CursorRecyclerAdapter::itemTypeErrorMessage, e);
            return null;
        }
    }

    /**
     * Checks if the current state of the cursor is valid.
     *
     * @return true if the cursor is not closed and the data is valid.
     */
    protected boolean isCursorValid() {
        return dataValid && cursor != null && !cursor.isClosed();
    }

    private static String itemIdErrorMessage() {
        return "Failed to read item id";
    }

    private static String itemTypeErrorMessage() {
        return "Failed to read item type";
    }

    /**
     * Copies the cursor's change and invalidation signals into dataValid and refreshes the whole
     * list each time.
     */
    private class CursorChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

}
