package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Contacts screen, started for CONTACTS_SCREEN_ID.
 */
public class AndroidContactsScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.CONTACTS_SCREEN_ID;
    }
}
