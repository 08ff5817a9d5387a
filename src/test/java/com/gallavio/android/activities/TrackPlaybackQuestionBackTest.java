package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.controller.Playback;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.ScreenRoute;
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
            app.upload("audio", "song.mp3", "audio/mpeg", new byte[] {1, 2, 3});
            ServiceLocator.getMediaController().onItemSelected(512);
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin music = app.controller().getConnector().getSourceById(512);
            List<ItemLocation> tracks = new ArrayList<>();
            Table table = ((GallavioMediaSyncSource) music.getSyncSource()).getItemsTable();
            table.open();
            Cursor2 cursor = table.selectAll();
            while (cursor.hasMoreElements()) {
                tracks.add(new ItemLocation((Long) cursor.nextElement().getKey(), music));
            }
            cursor.close();
            ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(tracks.toArray(new ItemLocation[0]));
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
