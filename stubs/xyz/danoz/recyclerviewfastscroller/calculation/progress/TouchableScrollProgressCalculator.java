/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): scroll
 * progress 0..1 of a touch on the bar.
 */
package xyz.danoz.recyclerviewfastscroller.calculation.progress;

import android.view.MotionEvent;

public interface TouchableScrollProgressCalculator extends ScrollProgressCalculator {

    float calculateScrollProgress(MotionEvent event);
}
