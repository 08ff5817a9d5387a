package com.gallavio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.Spinner;

import app.analytics.AnalyticsHolder;

import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen shows the sync settings tab with the app's settings; what the user sets
 * there (usage data, uploads on Wi-Fi only) is what the app reads once the user goes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTabTest {

    @Test
    public void theUsersChoicesBecomeTheAppsSettings() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("sara")) {
            AnalyticsHolder.preferences.setEnabled(false);
            AndroidSettingsScreen screen = ScreenRoute.<AndroidSettingsScreen>open(
                    Controller.ScreenID.SETTINGS_SCREEN_ID, null).get();
            CompoundButton usageData = screen.findViewById(R.id.settingsadvanced_btnanalytics);
            Spinner bandwidth = screen.findViewById(R.id.settings_spibandwidthsaver);
            assertFalse(usageData.isChecked());
            assertEquals("wifi and mobile", 1, bandwidth.getSelectedItemPosition());

            usageData.performClick();
            bandwidth.setSelection(0);
            shadowOf(Looper.getMainLooper()).idle();
            String shown = com.gallavio.testsupport.ShownText.of(screen);
            assertTrue(shown, shown.contains("Wi-Fi only"));
            screen.onBackPressed();

            assertTrue(screen.isFinishing());
            assertTrue(AnalyticsHolder.preferences.isEnabled());
            assertEquals("Wi-Fi only", 1, Controller.getInstance().getConfiguration().getBandwidthSaverStatus());
        }
    }
}
