/*
 * Tracks which positions of a collection are selected and whether the user is in selection mode.
 * Taps go through toggleItem, which flips the position's selection while in selection mode and
 * otherwise reports the tap to the listener. selectItem enters selection mode and then selects.
 * Every change ends in onSelectionChanged, an empty hook that subclasses can override.
 */
package media;

import com.gallavio.client.collection.ItemCollection;
import com.gallavio.client.ui.view.ThumbnailView;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection model.
 */
public class SelectionModel {

    private boolean selectionMode = false;
    /**
     * Holds positions, not item ids, in selection order and without duplicates as long as changes
     * go through this class's public methods.
     */
    private final List<Integer> selectedIds = new ArrayList<Integer>();
    private final ItemCollection collection;
    private final SelectionListener listener;

    public SelectionModel(ItemCollection collection, SelectionListener listener) {
        this.collection = collection;
        this.listener = listener;
    }

    private void notifyItemSelected(int pos) {
        if (listener != null) {
            listener.onItemSelected(pos);
        }
    }

    public void setSelectionMode(boolean selection) {
        this.selectionMode = selection;
    }

    protected void select(int pos, ThumbnailView view, boolean value) {
        view.setItemSelected(value);
        if (value) {
            selectedIds.add(pos);
        } else {
            // Boxing the position makes remove delete by value; remove(int) would delete by index
            // instead.
            selectedIds.remove(Integer.valueOf(pos));
        }
        onSelectionChanged();
    }

    public boolean isSelected(int pos) {
        return selectedIds.contains(pos);
    }

    /**
     * Returns the live list, so callers that modify it change the selection without triggering
     * onSelectionChanged.
     */
    public List<Integer> getSelectedIds() {
        return selectedIds;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public void toggleItem(int pos, ThumbnailView view) {
        if (isSelectionMode()) {
            select(pos, view, !isSelected(pos));
        } else {
            notifyItemSelected(pos);
        }
    }

    public void selectItem(int pos, ThumbnailView view) {
        if (!isSelectionMode()) {
            setSelectionMode(true);
        }
        if (!isSelected(pos)) {
            select(pos, view, true);
        }
    }

    /**
     * Adds each missing position from 0 to count-1, but does not update any thumbnail views or
     * enter selection mode.
     */
    public void selectAll() {
        for (int i = 0; i < collection.getItemsCount(); ++i) {
            if (!selectedIds.contains(i)) {
                selectedIds.add(i);
            }
        }
        onSelectionChanged();
    }

    public void clearSelection() {
        selectedIds.clear();
        onSelectionChanged();
    }

    protected void onSelectionChanged() {
    }

}
