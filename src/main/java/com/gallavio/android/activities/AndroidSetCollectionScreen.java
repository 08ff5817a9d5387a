package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Set collection screen, started for SET_COLLECTION_SCREEN_ID.
 */
public class AndroidSetCollectionScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SET_COLLECTION_SCREEN_ID;
    }
}
