package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.fragments.SaveToFileBrowserFragment;
import com.gallavio.android.source.media.AbstractMediaSource;
import com.gallavio.android.source.media.MediaSourceSettings;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import java.io.File;

/**
 * Picks the folder where items are saved: hosts the save-to file browser (SaveToFileBrowserFragment,
 * opened on the source's last save location), tapping a folder opens it, the save button returns it
 * as RESULT_PATH_SELECTED, with PARAM_BWS_FORCED handed back, and keeps it as the source's last
 * save location.
 */
public class AndroidSaveToScreen extends ScreenBasicFragmentActivity {

    private SaveToFileBrowserFragment browser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens3_save_to);
        browser = (SaveToFileBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.saveto_container);
        if (browser == null) {
            browser = new SaveToFileBrowserFragment();
            browser.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getSupportFragmentManager().beginTransaction().add(R.id.saveto_container, browser).commitNow();
        }
        Button save = (Button) findViewById(R.id.saveto_btnsave);
        save.setOnClickListener(v -> selectDir());
    }

    private void selectDir() {
        File folder = browser.getCurrentFolder();
        int sourceId = getIntent().getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", -1);
        RefreshablePlugin source = Controller.getInstance().getConnector().getSourceById(sourceId);
        if (folder != null && source instanceof AbstractMediaSource) {
            MediaSourceSettings settings = (MediaSourceSettings) source.getConfig();
            settings.setLastSaveToLocation(folder.getPath());
            settings.storeConfig();
        }
        Intent data = new Intent();
        data.putExtra("RESULT_PATH_SELECTED", folder);
        data.putExtra("PARAM_BWS_FORCED", getIntent().getBooleanExtra("PARAM_BWS_FORCED", false));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!browser.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SAVE_TO_SCREEN_ID;
    }
}
