/*
 * Tracks selected item ids for a RecyclerView adapter and refreshes the rows whose selection
 * changes. Rows are found by scanning getItemId across all positions, so ids need to be unique for
 * the lookups to reach the right row.
 */
package adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Linear scan over every position; returns -1 when no position has the id.
     */
    private int indexOfItemId(long id) {
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            if (getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    public SelectableAdapter() {
        selectedIds = new TreeSet<>();
    }

    /**
     * A sorted set, so getSelectedIds returns ids in ascending order and duplicates are ignored.
     */
    private Set<Long> selectedIds;

    public void clearSelection() {
        // Rows are notified before the set is cleared, and only for ids that are still present in
        // the adapter.
        for (Long id: getSelectedIds()) {
            int pos = indexOfItemId(id);
            if (pos >= 0) {
                notifyItemChanged(pos);
            }
        }

        selectedIds.clear();
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    public List<Long> getSelectedIds() {
        List<Long> selectedIdsList = new ArrayList<>(selectedIds.size());
        selectedIdsList.addAll(selectedIds);
        return selectedIdsList;
    }

    public boolean isSelected(long id) {
        return getSelectedIds().contains(id);
    }

    public void toggleSelection(long id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }

        notifyItemChanged(indexOfItemId(id));
    }
}
