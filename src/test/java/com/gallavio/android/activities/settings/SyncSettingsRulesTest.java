/*
 * Each test sets values in the shared Configuration, builds AndroidSettingsScreen, changes
 * controls, and leaves with back; the configuration is checked only after back. One test follows
 * the bandwidth saver: status 1 hides the large-items box, spinner position 1 shows it ticked, and
 * unticking it then leaving gives status 0. The other turns the lock screen switch on and then off
 * across two openings, checking the configuration and the state of the first LockScreenWork-tagged
 * work each time.
 */
package com.gallavio.android.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the sync settings the settings screen saves: the bandwidth saver's status from its two
 * controls, and the lock screen background, whose work is scheduled when it is turned on and
 * cancelled when it is turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncSettingsRulesTest {

    private static AndroidSettingsScreen open() {
        AndroidSettingsScreen screen = Robolectric.buildActivity(AndroidSettingsScreen.class).setup().get();
        // Idles after setup so work the screen posts while starting has run before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void back(AndroidSettingsScreen screen) {
        // Assertions on the configuration follow this call, after the looper has run whatever back
        // posted.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mobileDataWithoutLargeItemsIsItsOwnStatus() {
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Starting from status 1 is what keeps the large-items box hidden when the screen opens.
        configuration.setBandwidthSaverStatus(1);
        AndroidSettingsScreen screen = open();
        Spinner bandwidth = screen.findViewById(R.id.settings_spibandwidthsaver);
        CheckBox largeItems = screen.findViewById(R.id.settings_lblbandwidthlargeitem);
        assertEquals(View.GONE, largeItems.getVisibility());

        // The spinner's selection change is handled through the main looper, so it is idled before
        // the box's visibility is read.
        bandwidth.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, largeItems.getVisibility());
        assertTrue("large items are uploaded on mobile data by default", largeItems.isChecked());
        largeItems.performClick();
        back(screen);

        // Spinner position 1 with large items unticked is stored as status 0.
        assertEquals(0, configuration.getBandwidthSaverStatus());
    }

    @Test
    public void theLockScreenBackgroundWorkFollowsItsSwitch() throws Exception {
        SignedInApp.startWorkManager();
        Configuration configuration = Controller.getInstance().getConfiguration();
        // Starts from off, so a single click turns the switch on.
        configuration.setLockScreenWallpaper(false);
        AndroidSettingsScreen screen = open();
        ((CompoundButton) screen.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt)).performClick();
        back(screen);
        assertTrue(configuration.isLockScreenWallpaper());
        // Reads the first work under the tag; the cancelled check later reads the same index.
        assertEquals(WorkInfo.State.ENQUEUED, lockScreenWork().get(0).getState());

        // A fresh screen reads the saved setting, so its switch starts checked.
        screen = open();
        CompoundButton lockScreen = screen.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt);
        assertTrue(lockScreen.isChecked());
        lockScreen.performClick();
        back(screen);

        assertFalse(configuration.isLockScreenWallpaper());
        assertEquals(WorkInfo.State.CANCELLED, lockScreenWork().get(0).getState());
    }

    private static List<WorkInfo> lockScreenWork() throws Exception {
        // Blocks on the WorkManager query until the list of work for the tag is available.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("LockScreenWork").get();
    }
}
