package com.gallavio.android.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The storage chart of the side menu's account entry. The menu only places it; nothing sets a
 * value on it, so it draws no slices.
 */
public class PieGraph extends View {

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
