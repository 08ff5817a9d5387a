/*
 * Starts the server and marks the device as having telephony before signing in, then opens the
 * configuration screen and finds its recycler rows by their visible text. entry lays the list out
 * on each call, so rows added after the screen opened are still found. The test waits for the
 * privacy row and checks that several other rows are present. It then taps the app list and
 * privacy rows and checks which activity each one starts.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The configuration page of a phone whose server offers phone backup and the privacy page lists
 * its pages, the phone backup ones among them, and opens the one tapped.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (WEB_PRIVACY_PAGE) at its start
public class AndroidConfigurationScreenTest {

    /**
     * Returns the first laid-out row whose entry text equals title, or null. It measures and lays
     * out at 1080 by 4000 on every call, so the result reflects the adapter as it is now; rows
     * beyond that height are not children and are not found.
     */
    static View entry(RecyclerView list, String title) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.configuration_page_entry_text);
            // contentEquals compares the String with the TextView's CharSequence without building
            // a String from it. Every row is expected to hold configuration_page_entry_text.
            if (title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void listsItsPagesAndOpensTheOneTapped() throws Exception {
        SignedInApp.startServer(); // stores the server's URL before the app starts
        // Set before signIn, so the app already reports telephony when its pages are built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            AndroidConfigurationScreen screen = ScreenRoute.<AndroidConfigurationScreen>open(
                    Controller.ScreenID.CONFIGURATION_SCREEN_ID, null).get();
            RecyclerView list = screen.findViewById(R.id.configuration_page_recyclerview);
            // Waits for the privacy row, then checks the other rows only once it has appeared.
            SignedInApp.await(() -> entry(list, screen.getString(R.string.menu_privacy)) != null, "the page entries");
            assertNotNull(entry(list, screen.getString(R.string.type__contacts)));
            assertNotNull(entry(list, screen.getString(R.string.menu_calllog)));
            assertNotNull(entry(list, screen.getString(R.string.menu_settings)));
            assertNotNull(entry(list, screen.getString(R.string.menu_about)));
            ScreenRoute.forgetStarted();

            // entry returns null for a missing row, so if the app list row is absent this line
            // fails with a NullPointerException.
            entry(list, screen.getString(R.string.menu_applist)).performClick();
            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidAppListBackupScreen.class.getName(), next.getComponent().getClassName());

            // The app list intent has already been awaited, so this await looks for the one the
            // privacy tap starts.
            entry(list, screen.getString(R.string.menu_privacy)).performClick();
            next = ScreenRoute.awaitNextStarted();
            assertEquals(PrivacyWebViewScreen.class.getName(), next.getComponent().getClassName());
        }
    }
}
