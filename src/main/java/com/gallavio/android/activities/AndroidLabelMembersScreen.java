/*
 * Hosts a LabelMembersFragment as the whole content view, passing this activity's intent extras on
 * as its arguments. Up navigation acts as back, and the screen reports the label-members screen
 * id.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import app.ui.BaseActivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.gallavio.android.fragments.LabelMembersFragment;

public class AndroidLabelMembersScreen extends ScreenBasicFragmentActivity {

    private LabelMembersFragment labelMembersFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking the fragment up by tag reuses the one the FragmentManager restores after
        // recreation, so a second copy is only added when none exists.
        labelMembersFragment = (LabelMembersFragment) fragmentManager.findFragmentByTag("LabelMembersFragment");

        if (labelMembersFragment == null) {
            labelMembersFragment = new LabelMembersFragment();
            labelMembersFragment.setArguments(getIntent().getExtras());

            fragmentManager.beginTransaction().add(android.R.id.content,
                    labelMembersFragment, "LabelMembersFragment").commit();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home runs onBackPressed and consumes the event by returning true; other items go to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID;
    }
}
