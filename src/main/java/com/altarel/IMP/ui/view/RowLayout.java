package com.altarel.IMP.ui.view;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * One row of a table: its tiles side by side.
 */
public class RowLayout extends LinearLayout {

    public RowLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }
}
