/*
 * Zoom listener whose span count follows screen orientation: the fixed portrait or landscape span,
 * or 1 for any other orientation value. It never reads the spanCount field that the pinch handlers
 * change, so pinch zooming does not alter the count it returns.
 */
package app.ui.recycler;

import android.app.Activity;
import android.content.res.Configuration;

import androidx.recyclerview.widget.RecyclerView;

class OrientationSpanListener extends RecyclerZoomListener {

    private final int portraitSpan;
    private final int landscapeSpan;

    OrientationSpanListener(Activity activity, RecyclerView recyclerView, int portraitSpan, int landscapeSpan) {
        super(activity, recyclerView);
        this.portraitSpan = portraitSpan;
        this.landscapeSpan = landscapeSpan;
    }

    @Override
    protected int getSpanCount() {
        switch (activity.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                return portraitSpan;
            case Configuration.ORIENTATION_LANDSCAPE:
                return landscapeSpan;
            default:
                return 1;
        }
    }
}
