package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.services.BackgroundMusicPlayerService;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.testsupport.MusicTracks;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A cloud track the device can't open, in the track screen: the app streams audio/mpeg itself and
 * opens a track of another type (an .ogg, audio/ogg) only when an app of the device views that
 * type; this device has none, so the track can't be played, and the screen tells the user so (as it
 * starts the track, and again on Play) instead of doing nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreenRulesTest {

    @Test
    public void aCloudTrackNothingOnTheDeviceOpensTellsTheUser() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("listener")) {
            Long id = MusicTracks.listed(app, "song.ogg").get(0).getItemId();
            RefreshablePlugin music = MusicTracks.music(app);
            // Robolectric binds no service itself: the player service the screen binds to answers with its own binder.
            BackgroundMusicPlayerService player = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), BackgroundMusicPlayerService.class), player.onBind(new Intent()));
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().showPreviewer(music, new SingleItemQueryResultProvider(id, 512), 0, null, null);
            AndroidOpenTrackScreen screen = ScreenRoute.<AndroidOpenTrackScreen>start(ScreenRoute.awaitNextStarted()).get();
            String unplayable = screen.getString(R.string.open_item_unplayable__music);
            assertEquals(unplayable, String.valueOf(screen.getTitle()));

            screen.setTitle(null);
            screen.findViewById(R.id.opentrack_btnplay).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(unplayable, String.valueOf(screen.getTitle()));
            assertNotEquals(2, music.getItemPlayer().getStatus());
        }
    }
}
