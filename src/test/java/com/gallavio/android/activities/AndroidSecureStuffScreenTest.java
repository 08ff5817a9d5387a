/*
 * Signs in, opens the secure-stuff screen and waits for the header title to show the secured text.
 * It then checks which resource the header icon came from. Last, it toggles the side menu alert
 * box and expects the stored setting to flip.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With nothing left to back up the device shows as secured; the alert box stores its setting. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSecureStuffScreenTest {

    @Test
    public void showsTheDeviceAsSecuredAndStoresTheAlertSetting() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Configuration configuration = Controller.getInstance().getConfiguration();
            AndroidSecureStuffScreen screen = ScreenRoute.<AndroidSecureStuffScreen>open(
                    Controller.ScreenID.SECURE_STUFF_SCREEN_ID, null).get();
            TextView title = screen.findViewById(R.id.thisdevice_header_title);
            // contentEquals compares the String with the TextView's CharSequence, and the await
            // keeps retrying until they match.
            SignedInApp.await(() -> screen.getString(R.string.thisDevice_header_title_secured).contentEquals(title.getText()),
                    "the secured header");
            ImageView icon = screen.findViewById(R.id.thisdevice_unprotecteditem_header_icon);
            // getCreatedFromResId gives the resource id the drawable was loaded from, so the icon
            // is identified without comparing images.
            assertEquals(R.drawable.screens1_secure_secured, shadowOf(icon.getDrawable()).getCreatedFromResId());

            CheckBox alert = screen.findViewById(R.id.thisdevice_sidemenu_alert_checkbox);
            boolean before = configuration.isSideMenuAlert();
            alert.performClick();
            // Compared with the value read just before the click, so the check holds whichever way
            // the setting started.
            assertEquals(!before, configuration.isSideMenuAlert());
        }
    }
}
