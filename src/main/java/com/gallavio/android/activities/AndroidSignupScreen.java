package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

/**
 * Signup screen, started for SIGNUP_SCREEN_ID.
 */
public class AndroidSignupScreen extends ScreenBasicFragmentActivity {

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SIGNUP_SCREEN_ID;
    }
}
