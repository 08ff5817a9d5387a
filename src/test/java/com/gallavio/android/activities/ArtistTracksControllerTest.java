/*
 * Uploads three audio tracks, two with an artist and one without, saves their metadata, refreshes
 * source 512 and waits for the refresh work. It then opens the music screen's third page. The
 * artists page must list each artist plus a various-artists row. Tapping an artist must open the
 * filtered view with the artist and the same source id as extras, listing only that artist's
 * track, and that track opens the track screen. The various-artists row must open the artist-less
 * track alone.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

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
 * artists of the user's tracks, and a tap on an artist opens the music filtered by that artist: its
 * tracks only, a tap on one opening it. Tracks with no artist are listed under one various-artists
 * row, which opens them the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistTracksControllerTest {

    @Test
    public void theArtistsPageListsTheArtistsAndOpensOne() throws Exception {
        // Started before signing in, so the refresh work awaited below has a running work manager.
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("fan")) {
            // Each row is artist then title. The null artist is the case that lands in the
            // various-artists row.
            String[][] tracks = {{"Grieg", "Morning"}, {"Chopin", "Nocturne"}, {null, "Lullaby"}};
            for (String[] track : tracks) {
                String song = app.upload("audio", track[1] + ".mp3", "audio/mpeg", track[1].getBytes());
                // A null artist sends no artist key at all, not an empty one. The trailing comma
                // lets the title follow. For Grieg the metadata becomes
                // {"artist":"Grieg","title":"Morning","duration":"1000"}.
                String artistTag = track[0] == null ? "" : "\"artist\":\"" + track[0] + "\",";
                app.post("upload/audio?action=save-metadata", "{\"data\":{\"id\":" + song + ",\"audiometadata\":{" + artistTag
                        + "\"title\":\"" + track[1] + "\",\"duration\":\"1000\"}}}");
            }
            // The refresh uses id 512, the same value later expected as the _sourceId extra of the
            // artist screen.
            ServiceLocator.getRefreshScheduler().onItemSelected(512);
            SignedInApp.awaitWork("SingleRefreshWork");

            MusicScreen screen = ScreenRoute.<MusicScreen>open(Controller.ScreenID.MUSIC_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);
            // Idling lets the pager create the page at position 2 before its fragment is looked
            // up.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". The
            // tag is searched in the child manager of the screen's first fragment, which hosts the
            // pager.
            ArtistCollectionFragment artists = (ArtistCollectionFragment) screen.getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
            RecyclerView list = artists.getView().findViewById(R.id.fullsource_gridview);
            // The list fills asynchronously, so both named artists are awaited before anything is
            // asserted.
            SignedInApp.await(() -> ShownText.withText(list, "Chopin") != null && ShownText.withText(list, "Grieg") != null,
                    "the artists listed");
            assertNotNull("the various-artists row", ShownText.withText(list, "Various artists"));

            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(list, "Grieg")).performClick();
            Intent artist = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidSourceFilteredView.class.getName(), artist.getComponent().getClassName());
            // The artist's name and the refreshed source id travel to the filtered view as extras.
            assertEquals("Grieg", artist.getStringExtra("_artist"));
            assertEquals(512, artist.getIntExtra("_sourceId", 0));
            // The artist's page lists the artist's track only.
            RecyclerView artistTracks = ScreenRoute.start(artist).get().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> ShownText.withText(artistTracks, "Morning") != null, "the artist's track");
            // A count of one shows the filter dropped the Chopin and artist-less tracks, not
            // merely that Morning appears.
            assertEquals(1, artistTracks.getAdapter().getItemCount());
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(artistTracks, "Morning")).performClick();
            assertEquals(AndroidOpenTrackScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());

            // The various-artists row opens the track with no artist.
            ScreenRoute.forgetStarted();
            // list is still the music screen's artists page, reused after the other screens were
            // started.
            ShownText.clickableAncestor(ShownText.withText(list, "Various artists")).performClick();
            Intent various = ScreenRoute.awaitNextStarted();
            // The extra is "Various Artists" with a capital A, while the row shows "Various
            // artists".
            assertEquals("Various Artists", various.getStringExtra("_artist"));
            RecyclerView variousTracks = ScreenRoute.start(various).get().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> ShownText.withText(variousTracks, "Lullaby") != null, "the track with no artist");
            // Again one item: only the artist-less Lullaby, none of the named artists' tracks.
            assertEquals(1, variousTracks.getAdapter().getItemCount());
        }
    }
}
