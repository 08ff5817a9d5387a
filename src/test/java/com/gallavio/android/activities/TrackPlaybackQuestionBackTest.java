package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.Playback;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.MusicTracks;
import com.gallavio.testsupport.SignedInApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Leaving the streaming question with back counts as cancel: the playback becomes undefined and
 * its listener (the music player service, which then pauses) is told.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPlaybackQuestionBackTest {

    @Test
    public void backCancelsThePlaybackAndTellsThePlayer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("skipper")) {
            ItemLocation song = MusicTracks.listed(app, "song.mp3").get(0);
            RefreshablePlugin music = MusicTracks.music(app);
            ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(song);
            playback.setPosition(playback.new ScriptPosition(0));
            music.getItemPlayer().changePlayback(playback);
            playback.setMode(Playback.PlaybackMode.PENDING);
            List<Playback.PlaybackMode> told = new ArrayList<>();
            playback.setListener(p -> told.add(p.getMode()));

            ScreenRoute.forgetStarted();
            app.controller().getDisplayManager().showScreenForItem(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID, music);
            Intent intent = ScreenRoute.awaitNextStarted();
            TrackPlaybackQuestion screen = ScreenRoute.<TrackPlaybackQuestion>start(intent).get();
            screen.onBackPressed();

            assertEquals(Playback.PlaybackMode.UNDEFINED, playback.getMode());
            assertEquals(List.of(Playback.PlaybackMode.UNDEFINED), told);
        }
    }
}
