package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;

import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen's albums tab: a tapped card opens its own album, when the albums' item rows have
 * other ids than their albums (a class of its own: the app keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTapTest {

    @Test
    public void aTappedAlbumOpensThatAlbum() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumtap")) {
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String lake = app.upload("picture", "lake.jpg", "image/jpeg", new byte[] {4, 5, 6});
            // An album of two pictures first: the albums' item rows then have other ids than their albums.
            Albums.synced(app, "Viaggio misto", beach + "," + lake);
            Albums.synced(app, "Lago di Nemi", lake);
            Albums.synced(app, "Colli", beach);
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(screen).contains("Lago di Nemi"), "the album's card");
            ScreenRoute.forgetStarted();
            ShownText.of(screen); // lays the cards out
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Lago di Nemi")).performClick();

            AndroidAlbumView album = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            assertEquals("Lago di Nemi", ShownText.of(album).split("\n")[0]);
        }
    }
}
