package com.gallavio.android.activities;

import app.ui.IntentBuilder;

import com.gallavio.client.controller.Controller;

/**
 * Settings screen, started for SETTINGS_SCREEN_ID.
 */
public class AndroidSettingsScreen extends ScreenBasicFragmentActivity {

    /**
     * Builds the intent that opens this screen.
     */
    public static IntentBuilder getLogger() {
        return IntentBuilder.of(AndroidSettingsScreen.class);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }
}
