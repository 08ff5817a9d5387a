/*
 * Opens the main screen with storage, contacts and media-location permissions granted, selects the
 * album tab, and recreates the activity through its controller. The test then walks the new
 * instance's fragments for visible ones in the common container, fails if there is more than one,
 * and requires it to be the albums grid. It also requires the bottom bar to have the album item
 * selected.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.gallavio.android.fragments.AlbumsGridFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The main screen keeps the tab the user was on when Android recreates it (saveTabsState). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    @Test
    public void aRecreatedMainScreenShowsTheTabThatWasSelected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("recreate")) {
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
            ActivityController<AndroidMainScreen> controller = ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null);
            ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            // Lets the tab switch's fragment transaction run before recreation, so the saved state
            // holds the album tab.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            // recreate saves the instance state, destroys the activity and builds a new one from
            // that state, as on a configuration change; controller.get then returns the new
            // instance.
            controller.recreate();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            AndroidMainScreen screen = controller.get();
            Fragment shown = null;
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f.isVisible() && f.getId() == R.id.common_fragmentcontainer) {
                    // shown is still null only on the first match, so a second visible fragment in
                    // the container fails with both named.
                    assertTrue("two tabs shown: " + shown + ", " + f, shown == null);
                    shown = f;
                }
            }
            // String.valueOf prints "null" when no fragment in the container is visible, which
            // makes that failure readable.
            assertTrue(String.valueOf(shown), shown instanceof AlbumsGridFragment);
            assertEquals(R.id.navigation_bar_album,
                    ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        }
    }
}
