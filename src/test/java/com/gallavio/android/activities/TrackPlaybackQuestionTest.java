package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The streaming question (TrackPlaybackQuestion), opened for the music source as the music player
 * opens it when a track must stream, asks how to play; "yes" sets the playback to local and remote
 * and tells the playback's listener (the music player service, waiting on the answer), then closes;
 * leaving it with back counts as cancel.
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
            List<Playback.PlaybackMode> told = new ArrayList<>();
            playback.setListener(p -> told.add(p.getMode()));

            TrackPlaybackQuestion screen = ask(app, music);
            AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(question.isShowing());
            question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            assertEquals(Playback.PlaybackMode.LOCAL_AND_REMOTE, playback.getMode());
            assertEquals(List.of(Playback.PlaybackMode.LOCAL_AND_REMOTE), told);
            assertTrue(screen.isFinishing());

            // Asked again, leaving with back counts as cancel: the playback becomes undefined.
            playback.setMode(Playback.PlaybackMode.PENDING);
            told.clear();
            ask(app, music).onBackPressed();
            assertEquals(Playback.PlaybackMode.UNDEFINED, playback.getMode());
            assertEquals(List.of(Playback.PlaybackMode.UNDEFINED), told);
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
