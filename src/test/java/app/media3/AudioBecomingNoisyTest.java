package app.media3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemLocation;
import com.gallavio.client.source.scanner.MediaScannerOptions;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.platform.ServiceLocator;
import app.screen.ScreenView;
import app.sync.refresh.RefreshablePlugin;
import server.StandInServer;

/**
 * The music the background player plays through the music source's player (BackgroundPlaybackLink):
 * audio becoming noisy (headphones unplugged) pauses it (the broadcast reaches
 * MediaAudioBecomeNoisyReceiver, which pauses the music source's player) and playing resumes it;
 * next and previous move to the neighbouring track and play it.
 * (The track screen that binds the player to its service is stood in for by a plain activity.)
 */
@RunWith(RobolectricTestRunner.class)
public class AudioBecomingNoisyTest {

    @Test
    public void noisyAudioPausesAndNextAndPreviousPlayTheNeighbouringTracks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : new String[] {"song.mp3", "tune.mp3", "hymn.mp3"}) {
            File song = new File(app.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(song)) {
                out.write(new byte[] {1, 2, 3, 4});
            }
            store.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "audio/mpeg", 1_000_000L);
        }
        RefreshablePlugin music = AppInitializer.getInstanceCompat(app).getPluginManager().getSourceById(512);
        StandInServer server = SignedInApp.startServer();
        try {
            music.getFilter().scan(new MediaScannerOptions()).blockingAwait();
        } finally {
            server.stop();
        }
        // As the track screen's controller does: a playback over the music table for the player.
        BackgroundPlaybackLink link = (BackgroundPlaybackLink) music.getItemPlayer();
        link.changePlayback(ServiceLocator.createPlayback(music.getActiveTable().select(music.getActiveTable().newCriteria()), music));
        BackgroundMusicPlayerService service = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundMusicPlayerService.class), service.onBind(new Intent()));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        link.canHandle(new ScreenView() {
            @Override
            public Controller.ScreenID getScreenId() {
                return Controller.ScreenID.OPEN_ITEM_SCREEN_ID;
            }

            @Override
            public Activity getScreenActivity() {
                return screen;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // The device's decoder: any track plays for a minute, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        service.playMusic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, link.getStatus());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a second of it plays

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, link.getStatus());

        // Played again, then Next and Previous as the track screen's controller asks the link: each
        // moves to the neighbouring track, which plays, the last one too; paused right at a track's
        // start (position 0), it plays again.
        service.playMusic();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, link.getStatus());
        ItemLocation[] tracks = service.getPlayer().getPlayback().getItems();
        link.next();
        assertPlaying(tracks[1], service, link);
        link.next();
        assertPlaying(tracks[2], service, link);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-2, link.getStatus());
        service.playMusic();
        assertPlaying(tracks[2], service, link);

        link.previous();
        assertPlaying(tracks[1], service, link);
    }

    private static void assertPlaying(ItemLocation track, BackgroundMusicPlayerService service, BackgroundPlaybackLink link) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(track.getItemId(), service.getPlayer().getPlaybackState().getItemId());
        assertEquals(2, link.getStatus());
    }
}
