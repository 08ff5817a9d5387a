package com.gallavio.android.services;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.testsupport.MusicTracks;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Background music skips what it can't play: when a track ends, the player moves on to the next
 * track it can play (ItemPlayer.canPlayAll), past one that has nothing to play from (a track no
 * longer in the library).
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicSkipTest {

    @Test
    public void aFinishedTrackIsFollowedByTheNextPlayableOne() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("skipper")) {
            List<ItemLocation> library = MusicTracks.listed(app, "one.mp3", "two.mp3");
            ItemLocation gone = new ItemLocation(-5L, MusicTracks.music(app));
            BackgroundMusicPlayerService service = MusicTracks.playing(app, library.get(0), gone, library.get(1));

            service.onCompletion(null);
            assertEquals(library.get(1).getItemId(), service.getPlayer().getPlaybackState().getItemId());
        }
    }
}
