package com.gallavio.client.controller;

import app.screen.LoadingView;
import app.screen.SettingsView;
import app.sync.refresh.RefreshablePlugin;

/**
 * {@link LabelActionsPresenter} that also has the target reload its label on every refresh.
 */
public class ItemRefreshController extends LabelActionsPresenter {
    public ItemRefreshController(Controller controller, SettingsView target, RefreshablePlugin refreshPlugin, long labelId, LabelCallback labelCallback) {
        super(controller, target,refreshPlugin, labelId,labelCallback);
    }

    /**
     * Reloads the label after the parent refresh. The target must also implement LoadingView, or the
     * cast throws ClassCastException.
     */
    @Override
    protected void refresh() {
        super.refresh();
        ((LoadingView)target).loadLabelAndRefresh();
    }

    /**
     * Reloads the screen's items so that the label's title shown by the target is current.
     */
    public void refreshTitle() {
        refreshScreen();
    }

}
