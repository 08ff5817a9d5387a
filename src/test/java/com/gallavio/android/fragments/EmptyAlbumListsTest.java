/*
 * A new user with no albums sees the albums tab of the main screen, picked in the bottom
 * navigation, and then the shared albums screen. On each, the test checks that the empty-state
 * title shows and that its own explanation line comes right after it.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertTrue;

import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.SharedLabelScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A new user's empty album lists, the main screen's albums tab and the shared albums screen, each
 * show their title and, under it, a text of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyAlbumListsTest {

    @Test
    public void emptyAlbumListsShowTheirTitleAndText() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("noalbums")) {
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            // Waits for the title first, because the tab's content appears later; only then is the
            // whole text read.
            SignedInApp.await(() -> ShownText.of(screen).contains("No albums yet"), "the empty albums tab");
            String albums = ShownText.of(screen);
            // The expected text joins title and body with newlines, so order and adjacency are
            // checked, not presence alone; the shown text is the failure message.
            assertTrue(albums, albums.contains("No albums yet\nAn album gathers the pictures and videos you pick.\n"));

            SharedLabelScreen shared = ScreenRoute.<SharedLabelScreen>open(Controller.ScreenID.SHARED_LABEL_SCREEN_ID, null).get();
            // The shared list also fills in later, so it gets the same wait before its text is
            // read.
            SignedInApp.await(() -> ShownText.of(shared).contains("No shared albums yet"), "the empty shared albums");
            String sharedAlbums = ShownText.of(shared);
            assertTrue(sharedAlbums, sharedAlbums.contains("No shared albums yet\nAlbums that others share with you show here.\n"));
        }
    }
}
