/*
 * The home screen is opened and switched to the albums tab for a user with no albums. The test
 * polls the refresh trigger, idling the main looper on each pass, until no refresh runs. It then
 * finds the visible albums fragment and checks that its loading placeholder is gone.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.fragments.AlbumsGridFragment;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The albums tab of a user without albums shows its "loading" placeholder only while a refresh
 * (which also loads the labels) runs; once no refresh runs, it is hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelsLoadingPlaceholderTest {

    @Test
    public void emptyAlbumsTabHidesLoadingWhenNoRefreshRuns() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("albert")) {
            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            BottomNavigationView tabs = screen.findViewById(R.id.bottom_navigation);
            tabs.setSelectedItemId(R.id.navigation_bar_album);
            RefreshTrigger refresh = app.controller().getRefreshTrigger();
            // Each poll idles the main looper first, so refresh callbacks posted there can run and
            // end the refresh.
            SignedInApp.await(() -> {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                return !refresh.isRunning();
            }, "no refresh running");
            // One more idle applies any placeholder update posted when the refresh ended.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            AlbumsGridFragment albums = null;
            // The last visible AlbumsGridFragment wins; null is left if the tab's fragment is not
            // visible.
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof AlbumsGridFragment && f.isVisible()) {
                    albums = (AlbumsGridFragment) f;
                }
            }
            assertNotNull(albums);
            // GONE, not INVISIBLE, is required: the placeholder must take no space.
            assertEquals(View.GONE, albums.getView().findViewById(R.id.sourceviewloadingplaceholder).getVisibility());
        }
    }
}
