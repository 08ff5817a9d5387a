/*
 * Hosts FamilyInviteFragment over the whole content area and acts as its listener. The fragment is
 * looked up by tag before one is created, so a recreated activity reuses the fragment that the
 * fragment manager restored instead of adding a second one. The listener is set in onCreate and
 * again on each resume. Success closes the screen and reports RESULT_FIRST_USER to a caller that
 * is waiting for a result; failure is ignored here.
 */
package com.gallavio.android.activities;

import com.gallavio.client.controller.Controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.gallavio.util.Log;

public class AndroidFamilyInviteScreen extends ScreenBasicFragmentActivity implements FamilyInviteFragment.FamilyInviteListener {

    FamilyInviteFragment inviteFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isLoggable(2)) {
            Log.debug("AndroidFamilyInviteScreen", "AndroidFamilyInviteScreen is created.");
        }
        FragmentManager fm = getSupportFragmentManager();
        inviteFragment = (FamilyInviteFragment) fm.findFragmentByTag("com.gallavio.android.activities.FamilyInviteFragment");

        if (inviteFragment == null) {
            inviteFragment = new FamilyInviteFragment();
            // The fragment is placed in android.R.id.content under the same tag that the lookup
            // above uses.
            fm.beginTransaction().replace(android.R.id.content, inviteFragment, "com.gallavio.android.activities.FamilyInviteFragment").commit();
        }
        // Runs for both a new and a found fragment, so either one gets this activity as its
        // listener.
        bindFragment();
        ActionBar actionBar = getSupportActionBar();
        // Clicks on the up arrow reach onOptionsItemSelected, which routes them to onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onInviteSucceeded() {
        // getCallingActivity is non-null only when the screen was started for a result, so only
        // such a caller receives RESULT_FIRST_USER.
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_FIRST_USER);
        }
        finish();
    }

    @Override
    public void onInviteFailed(String errorMsg) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards only the request code and grant results to the fragment, not the permission
        // names.
        inviteFragment.onRequestPermissionsResult(requestCode, grantResults);
    }

    private void bindFragment() {
        inviteFragment.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sets the listener again on every resume.
        bindFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID;
    }
}
