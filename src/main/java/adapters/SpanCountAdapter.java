package adapters;

/**
 * An adapter that lays out its items by the grid's column count; RecyclerZoomListener passes the
 * new count after a zoom.
 */
public interface SpanCountAdapter {

    void setSpanCount(int spanCount);
}
