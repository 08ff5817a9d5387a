/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): the top and
 * bottom y the handle moves between.
 */
package xyz.danoz.recyclerviewfastscroller.calculation;

public class VerticalScrollBoundsProvider {

    private final float minimumScrollY;
    private final float maximumScrollY;

    public VerticalScrollBoundsProvider(float minimumScrollY, float maximumScrollY) {
        this.minimumScrollY = minimumScrollY;
        this.maximumScrollY = maximumScrollY;
    }

    public float getMinimumScrollY() {
        return minimumScrollY;
    }

    public float getMaximumScrollY() {
        return maximumScrollY;
    }
}
