/*
 * Label highlights controller that supplies the selected and empty label icon resources. Its
 * constructor passes the mode, screen and callback straight to the parent.
 */
package com.gallavio.client.controller;

import app.screen.ScreenView;
import com.gallavio.zefiro.R;

import ui.SelectionMode;

public class SearchProvider extends LabelHighlightsController {
    public SearchProvider(SelectionMode mode,ScreenView activity, LabelCallback callback) {
        super(mode,activity, callback);
    }
    @Override
    public int getIconResId() {
        return R.drawable.labelicon_selected;
    }

    @Override
    public int getEmptyIconResId() {
        return R.drawable.labelicon_empty;
    }


}
