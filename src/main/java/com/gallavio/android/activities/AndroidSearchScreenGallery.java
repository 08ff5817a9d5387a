package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Search screen limited to the gallery, started for SEARCH_SCREEN_GALLERY_ID.
 */
public class AndroidSearchScreenGallery extends AndroidSearchScreen {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID;
    }
}
