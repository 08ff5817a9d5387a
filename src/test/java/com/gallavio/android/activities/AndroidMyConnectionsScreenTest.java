/*
 * Opens the connections screen without signing in and checks that the alert checkbox starts in the
 * stored setting's state. It then clicks the box and checks that the stored setting flipped.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.widget.CheckBox;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidMyConnectionsScreenTest {

    @Test
    public void alertCheckboxShowsAndStoresTheSetting() throws Exception {
        Configuration configuration = Controller.getInstance().getConfiguration();
        AndroidMyConnectionsScreen screen = ScreenRoute.<AndroidMyConnectionsScreen>open(Controller.ScreenID.MY_CONNECTIONS_SCREEN_ID, null).get();
        CheckBox alert = screen.findViewById(R.id.my_connections_alert_checkbox);
        // Read after the screen opens, so it is the same value the checkbox was set from.
        boolean before = configuration.isMyConnectionsCheckbox();
        assertEquals(before, alert.isChecked());

        alert.performClick();

        // Comparing with !before works whatever the starting value was, so the test does not
        // depend on state left by other tests.
        assertEquals(!before, configuration.isMyConnectionsCheckbox());
    }
}
