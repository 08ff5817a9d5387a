/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): scroll
 * progress 0..1 of a list.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import androidx.recyclerview.widget.RecyclerView;

public interface ScrollProgressCalculator {

    float calculateScrollProgress(RecyclerView recyclerView);
}
