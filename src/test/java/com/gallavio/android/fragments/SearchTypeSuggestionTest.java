/*
 * Uploads one picture and one video, refreshes the source, and opens the gallery search from the
 * main screen. It taps the "Videos" entry once it is shown. The started intent must target
 * AndroidSourceFilteredView; that screen is started, and its first fragment's presenter must end
 * up holding one item.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.gallavio.android.activities.AbstractFullSourceView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidSearchScreen;
import com.gallavio.android.activities.AndroidSourceFilteredView;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import app.platform.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gallery search's suggestion page lists the source's types (RefreshableListFragment); picking
 * "Videos" opens the gallery filtered to its videos (AndroidSourceFilteredView with "_mediaType").
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTypeSuggestionTest {

    @Test
    public void pickingVideosShowsTheVideosOnly() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("types")) {
            app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // One item of each type, so a count of one below can only mean the picture was
            // filtered out.
            app.upload("video", "waves.mp4", "video/mp4", new byte[] {4, 5, 6});
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            AndroidMainScreen main = ScreenRoute.openMainScreen();
            ScreenRoute.forgetStarted();
            main.onSearchRequested();
            AndroidSearchScreen search = ScreenRoute.<AndroidSearchScreen>start(ScreenRoute.awaitNextStarted()).get();
            // The trailing newline makes Videos match as a whole shown line.
            SignedInApp.await(() -> ShownText.of(search).contains("Videos\n"), "the types suggested");

            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(search.getWindow().getDecorView(), "Videos")).performClick();
            Intent filtered = ScreenRoute.awaitNextStarted();
            // The target class is checked before starting, so a wrong screen fails here rather
            // than at the cast below.
            assertEquals(AndroidSourceFilteredView.class.getName(), filtered.getComponent().getClassName());
            AndroidSourceFilteredView videos = ScreenRoute.<AndroidSourceFilteredView>start(filtered).get();
            // Assumes the items fragment is the first one the filtered screen's fragment manager
            // holds.
            AbstractFullSourceView items = (AbstractFullSourceView) videos.getSupportFragmentManager().getFragments().get(0);
            // Awaited because the presenter can fill in after the screen starts.
            SignedInApp.await(() -> items.getPresenter().getItemCount() == 1, "the video only");
        }
    }
}
