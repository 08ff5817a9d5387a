/*
 * A RelativeLayout that is measured as a square.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        // Passing the width spec for the height makes the height follow the width, so a
        // 200-pixel-wide layout is 200 pixels tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
