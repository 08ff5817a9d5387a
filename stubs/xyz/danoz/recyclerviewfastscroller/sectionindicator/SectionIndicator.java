/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): a view that
 * shows the section being scrolled through.
 */
package xyz.danoz.recyclerviewfastscroller.sectionindicator;

public interface SectionIndicator<T> {

    void setSection(T section);
}
