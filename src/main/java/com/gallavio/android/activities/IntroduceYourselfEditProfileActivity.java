/*
 * An IntroduceYourselfActivity variant with the introduce-yourself title and screen id, plus a
 * helper that builds an explicit intent to start it.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import android.content.Context;
import android.content.Intent;

import com.gallavio.zefiro.R;

/**
 * The profile picture and personal info screen shown to introduce yourself.
 */
public class IntroduceYourselfEditProfileActivity extends IntroduceYourselfActivity {

    /**
     * Builds an explicit intent for this activity with no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, IntroduceYourselfEditProfileActivity.class);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screens_introduce_yourself_title);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INTRODUCE_YOURSELF_SCREEN_ID;
    }
}
