/*
 * Pairs a view with a keep-height flag and a cached height, and reads the view's content height
 * from its last measure pass.
 */
package ui.view;

import android.view.View;
import android.widget.ScrollView;

public class ViewHeightHolder {
    private boolean keepHeight;
    private View view;
    private int cachedHeight;

    public ViewHeightHolder( View view , boolean keepHeight ) {
        this.view = view;
        this.keepHeight = keepHeight;
    }

    /**
     * Relies on measured sizes, so measureChild or another measure pass must run first; a GONE
     * view counts as 0. For a ScrollView with top and bottom padding of 8 and a child measured at
     * 300, the result is 316.
     */
    public int measureContentHeight() {
        int totalHeight = 0;
        if (view.getVisibility() != View.GONE) {
            if(view instanceof ScrollView ){
                ScrollView scroll = ((ScrollView)view);
                totalHeight += scroll.getPaddingBottom() + scroll.getPaddingTop();
                totalHeight += scroll.getChildAt(0).getMeasuredHeight();
            }else {
                totalHeight += view.getMeasuredHeight();
            }
        }
        return totalHeight;
    }

    public int getCachedHeight() {
        return cachedHeight;
    }

    public View getView() {
        return view;
    }

    public boolean isKeepHeight() {
        return keepHeight;
    }

    public void measureChild(int width, int height) {
        ViewMeasurer.measureUnspecified(view, width, height);
    }

    public void setCachedHeight(int w, int h) {
        this.cachedHeight = h;
    }
}
