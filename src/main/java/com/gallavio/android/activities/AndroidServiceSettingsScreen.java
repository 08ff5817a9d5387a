package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Service settings screen, started for SERVICE_SETTINGS_SCREEN_ID.
 */
public class AndroidServiceSettingsScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SERVICE_SETTINGS_SCREEN_ID;
    }
}
