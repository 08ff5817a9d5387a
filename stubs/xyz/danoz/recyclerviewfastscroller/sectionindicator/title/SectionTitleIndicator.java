/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): a section
 * indicator showing a title.
 */
package xyz.danoz.recyclerviewfastscroller.sectionindicator.title;

import android.content.Context;
import android.widget.FrameLayout;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public abstract class SectionTitleIndicator<T> extends FrameLayout implements SectionIndicator<T> {

    public SectionTitleIndicator(Context context) {
        super(context);
    }
}
