package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Search screen, started for SEARCH_SCREEN_ID.
 */
public class AndroidSearchScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_ID;
    }
}
