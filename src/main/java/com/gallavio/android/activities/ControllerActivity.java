package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;

/**
 * Basic activity to display controller content.
 */
public abstract class ControllerActivity extends AbstractFullSourceView {

    public boolean requiresLogin() {
        // This screen is only shown to logged-in users.
        return true;
    }

    /**
     * Creates the controller for the current screen.
     */
    @Override
    protected FullSourceViewController createController() {
        // The activity itself is passed as the screen of a plain BaseListFragment.
        return new BaseListFragment(this, Controller.getInstance());
    }
}
