package com.gallavio.android.activities;

import android.os.Bundle;

import app.ui.IntentBuilder;

import com.gallavio.android.activities.settings.AndroidSyncSettingsTab;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

/**
 * Settings screen, started for SETTINGS_SCREEN_ID: shows the sync settings tab and, on back,
 * saves what the user set there before it closes.
 */
public class AndroidSettingsScreen extends ScreenBasicFragmentActivity {

    private AndroidSyncSettingsTab syncSettingsTab;

    /**
     * Builds the intent that opens this screen.
     */
    public static IntentBuilder getLogger() {
        return IntentBuilder.of(AndroidSettingsScreen.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings5_settings);
        syncSettingsTab = findViewById(R.id.settings_sync_tab);
        syncSettingsTab.initView(savedInstanceState == null, this);
    }

    @Override
    public void onBackPressed() {
        syncSettingsTab.applySettings(success -> finish());
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SETTINGS_SCREEN_ID;
    }
}
