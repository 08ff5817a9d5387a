/*
 * Shows a placeholder screen whose button opens the Intent the caller passed in the extra
 * "UnderDevScreen_INTENT_TO_CALL", launched through the navigator without a transition animation.
 */
package com.gallavio.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import app.ui.ActivityLauncher;
import app.ui.BaseActivity;
import app.wiring.AppFactory;

public class UnderDevelopmentScreen extends BaseActivity {

    private static final String TAG_LOG = "UnderDevelopmentScreen";

    private ActivityLauncher navigator;
    private Intent intentToCall;

    private void initNavigator() {
        navigator = AppFactory.createDefaultSettings();
    }

    /**
     * Without a target intent the button only logs a warning and this screen stays open.
     */
    private void onGotItClicked(View v) {
        if (intentToCall != null) {
            // The flag is added to the stored intent itself, so it stays set on later clicks.
            intentToCall.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            navigator.startActivity(UnderDevelopmentScreen.this, intentToCall);
        } else {
            Log.warn(TAG_LOG, UnderDevelopmentScreen::getMissingIntentMessage);
        }
    }

    private static String getMissingIntentMessage() {
        return "IntentToCall is null, cannot show the activity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_under_development_screen);
        initNavigator();
        Intent intent = getIntent();
        // Null when the launching intent lacks the extra; onGotItClicked checks for that.
        intentToCall = intent.getParcelableExtra("UnderDevScreen_INTENT_TO_CALL");

        findViewById(R.id.got_it_button).setOnClickListener(this::onGotItClicked);

        setTitle("");
    }
}
