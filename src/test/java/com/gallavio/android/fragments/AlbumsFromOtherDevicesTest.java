package com.gallavio.android.fragments;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's albums tab: an album made, and one joined, on another device reach the app with
 * its own refresh (RefreshTrigger syncs the labels), no labels push needed.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumsFromOtherDevicesTest {

    @Test
    public void albumsMadeAndJoinedOnAnotherDeviceShowAfterTheAppsRefresh() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumsync")) {
            SignedInApp.awaitStartRefresh();
            // On another device: the user makes an album, and joins another user's album from its link.
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            app.post("label?action=save", "{\"data\":{\"name\":\"Gita al mare\",\"items\":[" + beach + "]}}");
            String host = "ottavio" + app.user;
            String piazza = ServerInput.uploadAs(app, host, "picture", "piazza.jpg", "image/jpeg");
            ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Festa di paese\",\"items\":[" + piazza + "]}}");
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");

            ServiceLocator.getRefreshScheduler().onItemSelected(2048); // the app's own refresh
            SignedInApp.awaitWork("SingleRefreshWork");

            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(screen).contains("Gita al mare")
                    && ShownText.of(screen).contains("Festa di paese"), "the two albums' cards");
        }
    }
}
