/*
 * Stand-in for the RecyclerViewFastScroller library (see AbsRecyclerViewFastScroller): the
 * vertical scroller with the default bar and handle layout.
 */
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;

import com.gallavio.zefiro.R;

import xyz.danoz.recyclerviewfastscroller.AbsRecyclerViewFastScroller;

public abstract class VerticalRecyclerViewFastScroller extends AbsRecyclerViewFastScroller {

    public VerticalRecyclerViewFastScroller(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.vertical_recycler_fast_scroller_layout;
    }
}
