package com.gallavio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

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
            app.upload("audio", "one.mp3", "audio/mpeg", new byte[] {1, 2, 3});
            app.upload("audio", "two.mp3", "audio/mpeg", new byte[] {4, 5, 6});
            ServiceLocator.getMediaController().onItemSelected(512);
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin music = app.controller().getConnector().getSourceById(512);
            ItemLocationArrayPlayback tracks = new ItemLocationArrayPlayback(tracksOf(music));
            tracks.setPosition(tracks.new ScriptPosition(0));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            BackgroundMusicPlayerService service =
                    Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            service.setUp(app.controller(), music, tracks);
            assertTrue(service.playMusic());
            SignedInApp.await(() -> service.getPlayerStatus() == 2, "the first track playing");
            assertEquals(tracks.getItems()[0].getItemId(), service.getPlayer().getPlaybackState().getItemId());

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            assertTrue(service.pauseMusic());
            assertEquals(-2, service.getPlayerStatus());

            assertTrue(service.playMusic());
            SignedInApp.await(() -> service.getPlayerStatus() == 2, "the track playing again");
            assertEquals(300, service.getPlayer().getPosition());
        }
    }

    private static ItemLocation[] tracksOf(RefreshablePlugin music) throws Exception {
        List<ItemLocation> tracks = new ArrayList<>();
        Table table = ((GallavioMediaSyncSource) music.getSyncSource()).getItemsTable();
        table.open();
        Cursor2 cursor = table.selectAll();
        while (cursor.hasMoreElements()) {
            tracks.add(new ItemLocation((Long) cursor.nextElement().getKey(), music));
        }
        cursor.close();
        table.close();
        return tracks.toArray(new ItemLocation[0]);
    }
}
