/*
 * Signs a user in, opens the settings screen, changes three settings, and checks that they reach
 * the app's state after going back. Before any change it checks both explanatory labels: each must
 * read exactly as expected and carry one link to the local portal. It then turns on usage data and
 * roaming, picks the first bandwidth entry, and leaves with back. The results are read from
 * AnalyticsHolder and the Controller's configuration, and a reopened screen is checked for the
 * roaming switch.
 */
package com.gallavio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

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
 * there (usage data, uploads on Wi-Fi only, roaming) is what the app reads once the user goes back,
 * and what the screen shows when opened again. Its roaming and usage data texts link the build's
 * portal.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsTabTest {

    @Test
    public void theUsersChoicesBecomeTheAppsSettings() throws Exception {
        // SignedInApp is closed when the block ends, whether the assertions pass or throw.
        try (SignedInApp app = SignedInApp.signIn("sara")) {
            // Turning usage data off first gives a known start: the switch shows unchecked, so the
            // later click must turn it on.
            AnalyticsHolder.preferences.setEnabled(false);
            AndroidSettingsScreen screen = ScreenRoute.<AndroidSettingsScreen>open(
                    Controller.ScreenID.SETTINGS_SCREEN_ID, null).get();
            // The expected string is the label's whole displayed text, with the portal address
            // written out in it.
            assertLinksThePortal(screen.findViewById(R.id.settingsadvanced_lblroaming),
                    "Turn on to back up while roaming. Your operator may charge you for it. See http://127.0.0.1:8808 for details.");
            assertLinksThePortal(screen.findViewById(R.id.settingsadvanced_lblanalytics),
                    "Help us improve the app by sending anonymous usage data. See http://127.0.0.1:8808 for details.");
            CompoundButton usageData = screen.findViewById(R.id.settingsadvanced_btnanalytics);
            Spinner bandwidth = screen.findViewById(R.id.settings_spibandwidthsaver);
            CompoundButton roaming = screen.findViewById(R.id.settingsadvanced_btnroaming);
            assertFalse(usageData.isChecked());
            // Position 1 is "wifi and mobile", and position 0 is "Wi-Fi only", which the later
            // setSelection(0) relies on.
            assertEquals("wifi and mobile", 1, bandwidth.getSelectedItemPosition());
            assertFalse(roaming.isChecked());

            usageData.performClick();
            roaming.performClick();
            bandwidth.setSelection(0);
            // Idling the main looper runs the work posted by the clicks and the selection, so the
            // shown text reflects the new choice before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            String shown = com.gallavio.testsupport.ShownText.of(screen);
            // The whole shown text is the failure message, so a failing run shows what the screen
            // displayed instead.
            assertTrue(shown, shown.contains("Wi-Fi only"));
            // The assertions below read the app's state only after back, because that is where the
            // screen's choices are expected to be applied.
            screen.onBackPressed();

            assertTrue(screen.isFinishing());
            assertTrue(AnalyticsHolder.preferences.isEnabled());
            // Spinner position 0 (Wi-Fi only) is stored as bandwidth saver status 1, so position
            // and status do not match numerically.
            assertEquals("Wi-Fi only", 1, Controller.getInstance().getConfiguration().getBandwidthSaverStatus());
            assertEquals("roaming on", 1, Controller.getInstance().getConfiguration().getRoamingSaverStatus());
            // A second screen is opened to show that the roaming switch is read back from the
            // stored configuration, not kept from the first screen.
            AndroidSettingsScreen again = ScreenRoute.<AndroidSettingsScreen>open(
                    Controller.ScreenID.SETTINGS_SCREEN_ID, null).get();
            assertTrue(((CompoundButton) again.findViewById(R.id.settingsadvanced_btnroaming)).isChecked());
        }
    }

    /**
     * Compares the full text, then requires exactly one URLSpan across it, pointing at the portal;
     * a text that is not Spanned fails with a ClassCastException.
     */
    private static void assertLinksThePortal(TextView text, String shown) {
        assertEquals(shown, text.getText().toString());
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://127.0.0.1:8808", links[0].getURL());
    }
}
