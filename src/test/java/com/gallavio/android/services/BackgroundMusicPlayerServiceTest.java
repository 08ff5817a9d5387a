package com.gallavio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.testsupport.MusicTracks;
import com.gallavio.testsupport.SignedInApp;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Background music: two tracks of the user's cloud library, synced into the music source, are
 * given to BackgroundMusicPlayerService as the app's playback link does (setUp, then playMusic);
 * it streams the first, pauses it and resumes where it paused. The platform's MediaPlayer is
 * Robolectric's, answering every stream as a 1 s track.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicPlayerServiceTest {

    @Test
    public void playsPausesAndResumesTheFirstTrack() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("listener")) {
            List<ItemLocation> tracks = MusicTracks.listed(app, "one.mp3", "two.mp3");
            BackgroundMusicPlayerService service = MusicTracks.playing(app, tracks.toArray(new ItemLocation[0]));
            assertEquals(tracks.get(0).getItemId(), service.getPlayer().getPlaybackState().getItemId());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(service.pauseMusic());
            assertEquals(-2, service.getPlayerStatus());

            assertTrue(service.playMusic());
            SignedInApp.await(() -> service.getPlayerStatus() == 2, "the track playing again");
            assertEquals(300, service.getPlayer().getPosition());
        }
    }
}
