package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Search screen limited to files and audio, started for SEARCH_SCREEN_FILES_ID.
 */
public class AndroidSearchScreenFilesAndAudio extends AndroidSearchScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_FILES_ID;
    }
}
