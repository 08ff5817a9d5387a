package app.montage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.Controller;
import com.altarel.realtimes.RealTimesSDK;
import com.gallavio.testsupport.DevicePictures;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/**
 * The montage player makes an ad-hoc story of the items selected in the library and hands it to the
 * RealTimes story player (a stand-in: the SDK's player can't be had; it checks the SDK key as the SDK
 * does). The SDK key can't be decoded in this build: the licence check stays in force and refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class MontagePlayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        Controller.getInstance().getConfiguration().setCustomSyncUrl(server.getBaseUrl());
        // The loading task runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void withoutTheSdkKeyThePlayerRefusesAndTheUserIsTold() throws Exception {
        RealTimesSDK.initialize(app, null);
        RefreshablePlugin cache = Controller.getInstance().getConnector().getSourceById(2048);
        List<Long> ids = Arrays.asList(DevicePictures.add(cache, "IMG_1.jpg"), DevicePictures.add(cache, "IMG_2.jpg"));

        assertTrue(MontagePlayer.forActivity(Robolectric.buildActivity(Activity.class).setup().get()).playSelectionMontage(ids, cache));
        finishTasks();

        assertEquals("The story could not be played", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSelectionOfOneItemIsRefused() throws Exception {
        RefreshablePlugin cache = Controller.getInstance().getConnector().getSourceById(2048);

        assertFalse(MontagePlayer.forActivity(Robolectric.buildActivity(Activity.class).setup().get())
                .playSelectionMontage(Arrays.asList(DevicePictures.add(cache, "IMG_1.jpg")), cache));
        finishTasks();

        assertEquals("Select at least 2 items to make a story", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the loading task (on a direct executor) and the main looper's work after it. */
    private static void finishTasks() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
