/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): touch
 * progress is the touch y's share of the way from the top bound to the bottom bound.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import android.view.MotionEvent;

import xyz.danoz.recyclerviewfastscroller.calculation.VerticalScrollBoundsProvider;

public abstract class VerticalScrollProgressCalculator implements TouchableScrollProgressCalculator {

    private final VerticalScrollBoundsProvider bounds;

    public VerticalScrollProgressCalculator(VerticalScrollBoundsProvider bounds) {
        this.bounds = bounds;
    }

    @Override
    public float calculateScrollProgress(MotionEvent event) {
        float min = bounds.getMinimumScrollY();
        float max = bounds.getMaximumScrollY();
        if (max <= min) {
            return 0;
        }
        float y = Math.max(min, Math.min(max, event.getY()));
        return (y - min) / (max - min);
    }
}
