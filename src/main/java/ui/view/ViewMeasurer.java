/*
 * Measures a single view against a width and height bound, using AT_MOST or EXACTLY per dimension,
 * and passes the measured size before and after to l_2.d.
 */
package ui.view;

import android.view.View;

import com.google.firebase.inappmessaging.display.internal.l_2;

public class ViewMeasurer {

    /**
     * Both dimensions use AT_MOST, so the view may take any size up to width by height.
     */
    public static void measureUnspecified(View view, int width, int height) {
        measureView(view,
                width,
                height,
                View.MeasureSpec.AT_MOST,
                View.MeasureSpec.AT_MOST);
    }

    public static void measureExactHeight(View view, int width, int height) {
        measureView(view,
                width,
                height,
                View.MeasureSpec.AT_MOST,
                View.MeasureSpec.EXACTLY);
    }


    public static void measureExactWidth(View view, int width, int height) {
        measureView(view,
                width,
                height,
                View.MeasureSpec.EXACTLY,
                View.MeasureSpec.AT_MOST);
    }

    private static void measureView(View child, int width, int height, int widthMode, int heightMode) {
        l_2.d("\tdesired (w,h)", child.getMeasuredWidth(), child.getMeasuredHeight());
        // A GONE view is measured against zero bounds, so it is given no space in either
        // dimension.
        if (child.getVisibility() == View.GONE) {
            height = 0;
            width = 0;
        }

        int measureWidth = View.MeasureSpec.makeMeasureSpec(width, widthMode);
        int measureHeight = View.MeasureSpec.makeMeasureSpec(height, heightMode);
        // After this call getMeasuredWidth and getMeasuredHeight reflect the new specs, which the
        // second l_2.d call receives.
        child.measure(measureWidth, measureHeight);
        l_2.d("\tactual (w,h)", child.getMeasuredWidth(), child.getMeasuredHeight());
    }
}
