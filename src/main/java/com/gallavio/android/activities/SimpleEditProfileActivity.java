package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import com.gallavio.zefiro.R;

/**
 * The profile picture and personal info screen opened to edit the profile.
 */
public class SimpleEditProfileActivity extends IntroduceYourselfActivity {

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screens_edit_profile_title);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.BASIC_EDIT_PROFILE_SCREEN_ID;
    }
}
