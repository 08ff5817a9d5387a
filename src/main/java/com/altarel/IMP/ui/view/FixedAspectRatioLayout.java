/*
 * Sizes the frame to the largest box of the set width-to-height ratio that fits the room offered,
 * and then measures its children at exactly that size. Each ratio setter asks for a new layout
 * pass, so a change takes effect on the next measure.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that takes the largest size of the given width to height ratio that fits the room it
 * is offered; its children fill it.
 */
public class FixedAspectRatioLayout extends FrameLayout {

    /**
     * Ratio terms; if either is zero or negative, the offered size is used unchanged.
     */
    private int aspectRatioWidth = 1;
    private int aspectRatioHeight = 1;

    public FixedAspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioWidth(int width) {
        aspectRatioWidth = width;
        requestLayout();
    }

    public void setAspectRatioHeight(int height) {
        aspectRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatioWidth > 0 && aspectRatioHeight > 0) {
            // The long cast keeps the product from overflowing int. For example, offered 1080 wide
            // and a 16:9 ratio gives 1080 * 9 / 16 = 607.
            int fittedHeight = (int) ((long) width * aspectRatioHeight / aspectRatioWidth);
            // A height of 0 means no height limit, so the width sets the size. Otherwise, 1080
            // wide at 16:9 inside 1920 keeps 1080x607.
            if (height == 0 || fittedHeight <= height) {
                height = fittedHeight;
            } else {
                // The fitted height is too tall, so the height sets the size instead. For example,
                // 500 high at 16:9 gives a width of 500 * 16 / 9 = 888.
                width = (int) ((long) height * aspectRatioWidth / aspectRatioHeight);
            }
        }
        // Exact specs make each child fill the fitted box.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }
}
