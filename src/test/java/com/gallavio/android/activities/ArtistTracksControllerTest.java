package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The music screen's artists page (ArtistCollectionFragment with ArtistTracksController) lists the
 * artists of the user's tracks, and a tap on an artist opens the music filtered by that artist.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistTracksControllerTest {

    @Test
    public void theArtistsPageListsTheArtistsAndOpensOne() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("fan")) {
            String song = app.upload("audio", "song.mp3", "audio/mpeg", new byte[] {1, 2, 3});
            app.post("upload/audio?action=save-metadata", "{\"data\":{\"id\":" + song
                    + ",\"audiometadata\":{\"artist\":\"Queen\",\"title\":\"Song\",\"duration\":\"1000\"}}}");
            ServiceLocator.getMediaController().onItemSelected(512);
            SignedInApp.awaitWork("SingleRefreshWork");

            MusicScreen screen = ScreenRoute.<MusicScreen>open(Controller.ScreenID.MUSIC_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ArtistCollectionFragment artists = (ArtistCollectionFragment) screen.getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
            RecyclerView list = artists.getView().findViewById(R.id.fullsource_gridview);
            // The page's list gets no height under Robolectric's small default screen: lay it out at phone size.
            SignedInApp.await(() -> {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1500);
                return ShownText.withText(list, "Queen") != null;
            }, "the artist listed");

            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(list, "Queen")).performClick();
            Intent artist = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidSourceFilteredView.class.getName(), artist.getComponent().getClassName());
            assertEquals("Queen", artist.getStringExtra("_artist"));
            assertEquals(512, artist.getIntExtra("_sourceId", 0));
        }
    }
}
