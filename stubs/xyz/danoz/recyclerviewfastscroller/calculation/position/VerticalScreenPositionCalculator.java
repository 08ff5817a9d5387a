/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): maps scroll
 * progress 0..1 to a y between the bounds.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.position;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

public class VerticalScreenPositionCalculator {

    private final VerticalScrollBoundsProvider bounds;

    public VerticalScreenPositionCalculator(VerticalScrollBoundsProvider bounds) {
        this.bounds = bounds;
    }

    public float getYPositionFromScrollProgress(float scrollProgress) {
        float min = bounds.getMinimumScrollY();
        float max = bounds.getMaximumScrollY();
        return Math.max(min, Math.min(max, min + scrollProgress * (max - min)));
    }
}
