/*
 * Hosts the family screen: it records a notification click from the launch intent, sets up the
 * toolbar with an up button, and places a FamilySourcePagerView in the content frame. It reports
 * itself as FAMILY_SCREEN through getScreenActivity and getScreenId.
 */
package com.gallavio.ui.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.activities.view.FamilySourcePagerView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationAnalytics;
import com.gallavio.zefiro.R;

import app.fragments.FragmentHelper;

public class FamilyActivity extends ScreenBasicFragmentActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, FamilyActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every onCreate, before the layout is set, with whatever intent launched the
        // activity.
        NotificationAnalytics.trackClickFromIntent(getIntent());

        setContentView(R.layout.act_family);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        setTitle(R.string.common_family);

        if (getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // A pager restored by the fragment manager after recreation is reused; a new one is added
        // only when content_frame holds none, so the pager is never added twice.
        FamilySourcePagerView fragment = (FamilySourcePagerView) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment == null) {
            fragment = FamilySourcePagerView.newInstance();

            FragmentHelper.INSTANCE.addFragment(
                    getSupportFragmentManager(),
                    fragment,
                    R.id.content_frame
            );

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow is handled as a back press.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Lets screen code reach this activity as a plain Activity.
     */
    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.FAMILY_SCREEN;
    }
}
