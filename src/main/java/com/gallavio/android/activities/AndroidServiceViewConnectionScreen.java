package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Service connection screen, started for SERVICE_VIEW_CONNECTION_SCREEN_ID.
 */
public class AndroidServiceViewConnectionScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_VIEW_CONNECTION_SCREEN_ID;
    }
}
