/*
 * Puts JoinLabelFragment straight into the activity's content view, adding it only when none is
 * already there, and turns on the action bar's up arrow, which acts like back.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import app.screen.ScreenView;

import com.gallavio.client.controller.Controller;

import com.gallavio.android.fragments.JoinLabelFragment;

/**
 * The shared albums screen: hosts JoinLabelFragment, which lists the collaborative albums and
 * handles joining one.
 */
public class SharedLabelScreen extends ScreenBasicFragmentActivity implements ScreenView {

    /**
     * The tag used to find the fragment again after the activity is recreated.
     */
    private static final String FRAGMENT_TAG = "JoinLabelFragment";

    public static Intent createIntent(Context context) {
        return new Intent(context, SharedLabelScreen.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A fragment restored after recreation is reused.
        if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null) {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, JoinLabelFragment.newInstance(), FRAGMENT_TAG)
                    .commit();
        }
        // The action bar may be absent, so it is checked for null before use.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is handled as back, so it returns to the previous screen rather than a parent
            // activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.SHARED_LABEL_SCREEN_ID;
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }
}
