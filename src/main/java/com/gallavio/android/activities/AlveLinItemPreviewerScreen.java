/*
 * This activity adds the preview fragment once into the content root and turns on the up arrow.
 * Single taps reported by the image view toggle the action bar, and the activity reports its
 * screen id and itself to the controller.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import app.screen.ScreenView;
import app.ui.BaseActivity;

import com.gallavio.client.controller.Controller;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;

/**
 * Full-screen preview of the picture of the day: hosts AlveLinPreviewFragment. A tap on the
 * picture shows or hides the action bar.
 */
public class AlveLinItemPreviewerScreen extends BaseActivity
        implements ScreenView, GallavioSubsamplingScaleImageView.SingleTapListener {

    private static final String FRAGMENT_TAG = "AlveLinPreviewFragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the fragment under this tag,
        // so adding it again would stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, AlveLinPreviewFragment.newInstance(), FRAGMENT_TAG)
                    .commit();
        }
        // getSupportActionBar is null when the theme has no action bar, so both places that use it
        // check first.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSingleTap() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, leaving this screen instead of starting a parent
            // activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID;
    }

    @Override
    public Activity getScreenActivity() {
        // ScreenView callers that need the hosting Activity get this activity itself.
        return this;
    }
}
