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
     * The floating buttons (create, upload, full screen) live in the main screen's layout
     * (AndroidMainScreen); a screen hosted elsewhere has none to show or hide.
     */
    protected void showFloatingCreateNewPhotoButtons(boolean visible) {
    }

    protected void showFloatingPhotoUploadButtons(boolean visible) {
    }

    protected void showFloatingFullScreenButtons(boolean visible) {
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
