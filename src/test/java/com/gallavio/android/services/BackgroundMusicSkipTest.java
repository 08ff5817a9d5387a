package com.gallavio.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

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
            app.upload("audio", "one.mp3", "audio/mpeg", new byte[] {1, 2, 3});
            app.upload("audio", "two.mp3", "audio/mpeg", new byte[] {4, 5, 6});
            ServiceLocator.getMediaController().onItemSelected(512);
            SignedInApp.awaitWork("SingleRefreshWork");
            RefreshablePlugin music = app.controller().getConnector().getSourceById(512);
            List<ItemLocation> library = tracksOf(music);
            ItemLocation gone = new ItemLocation(-5L, music);
            ItemLocationArrayPlayback tracks = new ItemLocationArrayPlayback(
                    new ItemLocation[] {library.get(0), gone, library.get(1)});
            tracks.setPosition(tracks.new ScriptPosition(0));
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

            BackgroundMusicPlayerService service =
                    Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            service.setUp(app.controller(), music, tracks);
            assertTrue(service.playMusic());
            SignedInApp.await(() -> service.getPlayerStatus() == 2, "the first track playing");

            service.onCompletion(null);
            assertEquals(library.get(1).getItemId(), service.getPlayer().getPlaybackState().getItemId());
        }
    }

    private static List<ItemLocation> tracksOf(RefreshablePlugin music) throws Exception {
        List<ItemLocation> tracks = new ArrayList<>();
        Table table = ((GallavioMediaSyncSource) music.getSyncSource()).getItemsTable();
        table.open();
        Cursor2 cursor = table.selectAll();
        while (cursor.hasMoreElements()) {
            tracks.add(new ItemLocation((Long) cursor.nextElement().getKey(), music));
        }
        cursor.close();
        table.close();
        return tracks;
    }
}
