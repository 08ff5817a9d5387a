/*
 * Calls onLoadMore when a RecyclerView scrolls to within visibleThreshold items of its end, and
 * holds back further calls until the current batch arrives. The loading flag stays set until the
 * item count grows past previousTotal, which marks the earlier load as done. A list that shrinks
 * resets previousTotal. The last visible position comes from whichever layout manager type was
 * passed in. Subclasses supply onLoadMore, and loading only clears once items are added.
 */
package app.ui.recycler;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0;
    /**
     * Starts true, so the first onScrolled with items records their count as previousTotal before
     * the end check runs.
     */
    private boolean loading = true;
    private int visibleThreshold;
    private RecyclerView.LayoutManager layoutManager;

    public abstract void onLoadMore();

    public EndlessScrollListener(LinearLayoutManager layoutManager, int visibleThreshold) {
        this.layoutManager = layoutManager;
        this.visibleThreshold = visibleThreshold;
    }

    public EndlessScrollListener(StaggeredGridLayoutManager layoutManager, int gridColumns) {
        this.layoutManager = layoutManager;
        // For staggered grids the threshold is gridColumns times the span count; for example, 2
        // with 3 spans gives 6.
        this.visibleThreshold = gridColumns * ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
    }

    private int getLastVisibleItem() {
        int lastVisibleItem = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null lets the layout manager allocate the array, holding one position per
            // span.
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItem = getMaxPosition(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        // Any other layout manager leaves this at 0.
        return lastVisibleItem;
    }


    private int getMaxPosition(int[] positions) {
        int maxPosition = 0;
        for (int i = 0; i < positions.length; i++) {
            // The first entry seeds the maximum, so values like NO_POSITION (-1) still compare
            // correctly. An empty array returns 0.
            maxPosition = (i == 0) ? positions[i] : (positions[i] > maxPosition) ? positions[i] : maxPosition;
        }
        return maxPosition;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = getLastVisibleItem();

        // The list got shorter than before: reset the known total
        if (totalItemCount < previousTotal) {

            previousTotal = totalItemCount;
            // An emptied list re-arms loading, so the next growth counts as the end of a load.
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Example: threshold 5, 40 items and last visible 35 give 40 >= 40, so onLoadMore fires,
        // and loading stays set until the count exceeds 40.
        if (!loading && (lastVisibleItem + visibleThreshold) >= totalItemCount) {
            onLoadMore();
            loading = true;
        }

    }
}
