package com.gallavio.android.fragments;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.AbstractFullSourceView;
import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.CloudPictures;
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
 * The main screen's albums tab: a joined shared album, tapped, opens with the other user's items
 * (a class of its own: the app keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedAlbumTapTest {

    @Test
    public void aJoinedSharedAlbumShowsTheOtherUsersItems() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumguest")) {
            // Another user's album of two pictures, shared through its link and joined on another device.
            String host = "teodora" + app.user;
            String piazza = ServerInput.uploadAs(app, host, "picture", "piazza.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String banda = ServerInput.uploadAs(app, host, "picture", "banda.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            String album = ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Festa di paese\",\"items\":["
                    + piazza + "," + banda + "]}}").replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            ServerInput.postAs(app, host, "media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}");
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            new LabelsSyncManager().syncLabels(); // as a labels push message does (LabelPushHandler)

            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(screen).contains("Festa di paese"), "the album's card");
            ScreenRoute.forgetStarted();
            ShownText.of(screen); // lays the cards out
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Festa di paese")).performClick();

            AndroidAlbumView shown = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            AbstractFullSourceView grid = null;
            for (Fragment page : shown.getSupportFragmentManager().getFragments()) {
                if (page instanceof AbstractFullSourceView) {
                    grid = (AbstractFullSourceView) page;
                }
            }
            AbstractFullSourceView albumGrid = grid;
            SignedInApp.await(() -> albumGrid.getPresenter().getItemCount() == 2, "the album's two pictures");
        }
    }
}
