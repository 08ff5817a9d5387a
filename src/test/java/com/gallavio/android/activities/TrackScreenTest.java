package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * A cloud track opened in the track screen (AndroidOpenTrackScreen with OpenTrackScreenController,
 * as the music library opens it): the screen shows the track's title and details and tints its
 * colour indicator, and plays the track from the cloud through the background music service (it
 * is not saved to the device first), its play control showing the pause icon.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreenTest {

    @Test
    public void aCloudTrackShowsItsDetailsAndPlays() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("listener")) {
            Long id = MusicTracks.listed(app, "song.mp3").get(0).getItemId();
            RefreshablePlugin music = MusicTracks.music(app);
            // Robolectric binds no service itself: the player service the screen binds to answers with its own binder.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            BackgroundMusicPlayerService player = Robolectric.buildService(BackgroundMusicPlayerService.class).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(RuntimeEnvironment.getApplication(), BackgroundMusicPlayerService.class), player.onBind(new Intent()));
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().showPreviewer(music, new SingleItemQueryResultProvider(id, 512), 0, null, null);
            ActivityController<AndroidOpenTrackScreen> opening =
                    Robolectric.buildActivity(AndroidOpenTrackScreen.class, ScreenRoute.awaitNextStarted()).create();
            // Its player binds to the music service when the screen is created; here the service is
            // bound before the screen resumes and starts the track.
            shadowOf(Looper.getMainLooper()).idle();
            AndroidOpenTrackScreen screen = opening.start().postCreate(null).resume().visible().get();

            assertEquals("song", ((TextView) screen.findViewById(R.id.opentrack_lblname)).getText().toString()); // its title
            assertTrue(((ViewGroup) screen.findViewById(R.id.opentrack_layitemdetails)).getChildCount() > 0);
            LayerDrawable preview = (LayerDrawable) screen.findViewById(R.id.opentrack_imgpreview).getBackground();
            assertNotNull(preview.findDrawableByLayerId(R.id.audio_color_indicator).getColorFilter());

            // Opened from the cloud, the track starts playing at once, streamed (not saved to the device first).
            SignedInApp.await(() -> music.getItemPlayer().getStatus() == 2, "the track playing");
            assertNotEquals(screen.getString(R.string.save_to_device_toast), ShadowToast.getTextOfLatestToast());
            ImageView control = screen.findViewById(R.id.opentrack_btnplay);
            assertEquals(4, control.getTag()); // the playing control: its pause icon
            assertNotNull(control.getDrawable());
        }
    }
}
