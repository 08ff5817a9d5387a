package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.Playback;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.MusicTracks;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The streaming question (TrackPlaybackQuestion), opened for the music source as the music player
 * opens it when a track must stream, asks how to play; "yes" sets the playback to local and remote
 * and tells the playback's listener (the music player service, waiting on the answer), which plays
 * the track, then closes; leaving it with back counts as cancel, and the music pauses.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackPlaybackQuestionTest {

    @Test
    public void theAnswerSetsThePlaybackAndTellsThePlayer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("streamer")) {
            ItemLocation song = MusicTracks.listed(app, "song.mp3").get(0);
            RefreshablePlugin music = MusicTracks.music(app);
            ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(song);
            playback.setPosition(playback.new ScriptPosition(0));
            music.getItemPlayer().changePlayback(playback);
            playback.setMode(Playback.PlaybackMode.PENDING);
            // The music player service waits on the answer, as playMusic leaves it when it asks.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            service.setUp(app.controller(), music, playback);
            playback.setListener(service);

            TrackPlaybackQuestion screen = ask(app, music);
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(question.isShowing());
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Playback.PlaybackMode.LOCAL_AND_REMOTE, playback.getMode());
            assertTrue(screen.isFinishing());
            SignedInApp.await(() -> service.getPlayerStatus() == 2, "the track playing");

            // Asked again, leaving with back counts as cancel: the playback becomes undefined and
            // the music pauses.
            playback.setMode(Playback.PlaybackMode.PENDING);
            playback.setListener(service);
            ask(app, music).onBackPressed();
            assertEquals(Playback.PlaybackMode.UNDEFINED, playback.getMode());
            assertEquals(-2, service.getPlayerStatus());
        }
    }

    /** Opens the question for the music source as the music player does. */
    private static TrackPlaybackQuestion ask(SignedInApp app, RefreshablePlugin music) throws Exception {
        ScreenRoute.forgetStarted();
        app.controller().getDisplayManager().showScreenForItem(Controller.ScreenID.TRACK_PLAYBACK_QUESTION_SCREEN_ID, music);
        Intent intent = ScreenRoute.awaitNextStarted();
        assertEquals(TrackPlaybackQuestion.class.getName(), intent.getComponent().getClassName());
        return ScreenRoute.<TrackPlaybackQuestion>start(intent).get();
    }
}
