package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root view of a panel's content (a menu's stack of items): a vertical linear layout.
 */
public class PanelLayout extends LinearLayout {

    public PanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
