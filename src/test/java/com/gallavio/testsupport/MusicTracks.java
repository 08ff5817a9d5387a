/*
 * Test support that uploads audio tracks as the signed-in user, refreshes the source with id 512
 * and reads back its items as ItemLocations, then plays such locations through a Robolectric-built
 * background music service. The locations that listed returns are what playing takes.
 */
package com.gallavio.testsupport;

import static org.junit.Assert.assertTrue;

import android.webkit.MimeTypeMap;

import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.controller.ItemLocationArrayPlayback;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.Table;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The user's cloud tracks as the music source (512) lists them, played by the background music service. */
public final class MusicTracks {

    private MusicTracks() {
    }

    public static RefreshablePlugin music(SignedInApp app) {
        return app.controller().getConnector().getSourceById(512);
    }

    /** Uploads the tracks to the server as the user's, refreshes the music source and returns its tracks. */
    public static List<ItemLocation> listed(SignedInApp app, String... names) throws Exception {
        // Each upload takes the next three bytes, so the first name gets {1,2,3} and the second
        // {4,5,6}, and every track's content differs.
        byte content = 1;
        for (String name : names) {
            // The MIME type comes from the text after the last dot, so "song.mp3" looks up "mp3";
            // a name with no dot looks up the whole name.
            app.upload("audio", name, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)),
                    new byte[] {content++, content++, content++});
        }
        // Asks for a refresh of source 512, then blocks until the SingleRefreshWork job has run,
        // so the table holds the uploads.
        ServiceLocator.getRefreshScheduler().onItemSelected(512);
        SignedInApp.awaitWork("SingleRefreshWork");
        List<ItemLocation> tracks = new ArrayList<>();
        Table table = ((GallavioMediaSyncSource) music(app).getSyncSource()).getItemsTable();
        // The table is opened before selecting and closed only after its cursor.
        table.open();
        RecordCursor cursor = table.selectAll();
        while (cursor.hasMoreElements()) {
            // Each record's key becomes one location, in the order the cursor yields them.
            tracks.add(new ItemLocation((Long) cursor.nextElement().getKey(), music(app)));
        }
        cursor.close();
        table.close();
        return tracks;
    }

    /** The service the app binds for background music, set up with the tracks from their first, playing it. */
    public static BackgroundMusicPlayerService playing(SignedInApp app, ItemLocation... tracks) throws Exception {
        ItemLocationArrayPlayback playback = new ItemLocationArrayPlayback(tracks);
        playback.setPosition(playback.new ScriptPosition(0));
        // Every media source reports a 1000 ms duration with no preparation delay, so playback can
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        service.setUp(app.controller(), music(app), playback);
        assertTrue(service.playMusic());
        // Polls until the player status reads 2, which the wait names as the first track playing.
        SignedInApp.await(() -> service.getPlayerStatus() == 2, "the first track playing");
        return service;
    }
}
