/*
 * Activity base that reads a cloud service name from the launching intent and adds it as an extra
 * when the screen is tracked in analytics.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.app.Activity;
import android.os.Bundle;

import com.gallavio.analytics.constants.ExtraKey;
import com.gallavio.util.Log;

import analytics.monitor.AnalyticsExtras;

import app.analytics.AnalyticsHolder;

/**
 * Base activity for cloud service screens. It reads the service name from the intent extras
 * and reports it to the analytics.
 *
 */
public abstract class BaseScreenActivity extends ScreenBasicFragmentActivity {

    protected String cloudServiceName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();

        // With no extras or no SERVICE_NAME_PARAM key, cloudServiceName stays null, and
        // attachToScreen reports that null.
        if(bundle == null || !bundle.containsKey("SERVICE_NAME_PARAM")) {
            Log.error("BasicCloudActivity", "Service name param not found");
            return;
        }
        cloudServiceName = bundle.getString("SERVICE_NAME_PARAM");
    }

    @Override
    protected void attachToScreen(Activity screen) {
        AnalyticsExtras ex = new AnalyticsExtras();
        ex.putString(ExtraKey.CLOUD, this.cloudServiceName);
        AnalyticsHolder.monitor.trackActivity(screen, ex);
    }
}
