/*
 * Each test builds an AudioPlayer over a one-section AudioTrack and registers listeners that
 * append strings to events. It then compares events.toString() with the expected sequence, so one
 * assertion checks both which events fired and their order. The music tests go through
 * preparedPlayer, which prepares the player, runs the main looper, and records every MediaPlayer
 * shadow created so the volume can be read after each setPosition.
 */
package com.altarel.IMP.realtimes.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The story's music in the composition engine: AudioPlayer plays the music track's section at the
 * player's volume, fades it down over the section's last 5 s, and reports completion when the
 * story's time runs past the music. A music file that can't be loaded plays silently, reported
 * as error -8003.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> events = new ArrayList<>();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Test
    public void musicPlaysAtItsVolumeFadesDownAtTheEndAndCompletes() {
        // MediaInfo(10000, 0) gives a 10 s duration with no preparation delay, matching the
        // section's 0 to 10000 range.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/theme.mp3"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioPlayer player = preparedPlayer("/music/theme.mp3");

        player.start();
        player.setPosition(1000);
        float start = players.get(0).getLeftVolume();
        // At 8000 ms the fade that began at 5000 ms has 2000 of its 5000 ms left, so the volume is
        // 0.5 × 2000/5000 = 0.2.
        player.setPosition(8000);
        float fading = players.get(0).getLeftVolume();
        // This position is past the section's 10000 ms end, which is what fires the completion
        // listener.
        player.setPosition(10500);

        assertEquals(0.5f, start, 0.001f);
        assertEquals(0.2f, fading, 0.001f);
        assertEquals("[prepared true, completed]", events.toString());
    }

    @Test
    public void musicThatCannotBeLoadedPlaysSilently() {
        // Setting this path as the data source throws the IOException, so the load fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/broken.mp3"), new IOException("unreadable"));

        preparedPlayer("/music/broken.mp3");

        // The error comes before prepared true, so a failed load still reports a successful
        // prepare.
        assertEquals("[error -8003, prepared true]", events.toString());
    }

    @Test
    public void soundStartingLaterStaysQuietUntilItsSection() {
        AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        track.addSection(new AudioTrackSection(URL.fromPath("/music/clip.mp3"), 0, 5000, 5000, 10000,
                AudioTrackSection.AudioEffect.None, 0));
        // This is a pass-through player at full volume with only a prepared listener. No media
        // info is registered for its file, and the looper is never run.
        AudioPlayer player = new AudioPlayer(track, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);
        player.setPreparedListener((producer, success) -> events.add("prepared " + success));
        player.prepare();

        player.start();
        player.setVolume(1.0f, 1.0f);
        player.pause();

        // prepared true arrives without running the looper. Calling start, setVolume and pause
        // before the section's 5000 ms adds neither an error nor a completion.
        assertEquals("[prepared true]", events.toString());
    }

    private AudioPlayer preparedPlayer(String path) {
        // Records each MediaPlayer created from here on, so players.get(0) is the one this player
        // made.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.RegularAudio);
        track.addSection(new AudioTrackSection(URL.fromPath(path), 0, 10000, 0, 10000,
                AudioTrackSection.AudioEffect.Xdown, 5000));
        AudioPlayer player = new AudioPlayer(track, activity, AudioPlayer.AudioPlayerType.StoryMusicPlayer, 0.5f);
        player.setPreparedListener((producer, success) -> events.add("prepared " + success));
        player.setCompletionListener(producer -> events.add("completed"));
        player.setErrorListener((producer, what, extra) -> {
            events.add("error " + what);
            return true;
        });
        player.prepare();
        // Runs the prepared callback that the shadow posts to the main looper; without this, the
        // check below fails.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("prepared true"));
        return player;
    }
}
