package app.montage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.sync.refresh.RefreshablePlugin;

import com.gallavio.client.controller.ActivityResultListener;
import com.gallavio.client.controller.Controller;
import com.altarel.realtimes.RealTimesSDK;
import com.gallavio.testsupport.DevicePictures;

import java.util.Arrays;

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
 * A photo collage of the items selected in the library: CollageController (as the full source view's
 * controller creates it for its fragment) loads them and opens the RealTimes collage viewer (a
 * stand-in: the SDK's collage editor can't be had; it checks the SDK key as the SDK does). The SDK key
 * can't be decoded in this build: the licence check stays in force and refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RefreshablePlugin cache = Controller.getInstance().getConnector().getSourceById(2048);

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
    public void withoutTheSdkKeyTheViewerRefusesAndTheUserIsTold() throws Exception {
        RealTimesSDK.initialize(app, null);

        collage().createSelectionCollage(Arrays.asList(DevicePictures.add(cache, "IMG_1.jpg"), DevicePictures.add(cache, "IMG_2.jpg")), cache);
        finishTasks();

        assertEquals("The collage could not be created", ShadowToast.getTextOfLatestToast());
    }

    private ActivityResultListener collage() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "grid").commitNow();
        return CollageController.create(fragment);
    }

    /** Runs the loading task (on a direct executor) and the main looper's work after it. */
    private static void finishTasks() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
