package com.gallavio.android.activities;

import android.content.Context;
import android.content.Intent;

import com.gallavio.zefiro.R;

/**
 * The profile picture and personal info screen shown to introduce yourself.
 */
public class IntroduceYourselfEditProfileActivity extends IntroduceYourselfActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, IntroduceYourselfEditProfileActivity.class);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.screens_introduce_yourself_title);
    }
}
