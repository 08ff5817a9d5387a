package analytics.monitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.analytics.AnalyticsHolder;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Analytics: the monitors the app sets up at start (CompositeMonitor over Firebase, Swrve,
 * AppsFlyer and Facebook) record the screens the user opens (seen in the Firebase Analytics
 * stand-in), and only while the user's usage-data setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositeMonitorTest {

    @Test
    public void openedScreensAreRecordedOnlyWhileUsageDataIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsHolder.Companion.getPreferences().setEnabled(false);
        ScreenRoute.open(Controller.ScreenID.SIGNUP_SCREEN_ID, null);
        assertFalse(recorded(FirebaseAnalytics.getInstance(app), "loggedEvents").contains("sign_up_screen"));

        AnalyticsHolder.Companion.getPreferences().setEnabled(true);
        ScreenRoute.open(Controller.ScreenID.SIGNUP_SCREEN_ID, null);
        assertTrue(recorded(FirebaseAnalytics.getInstance(app), "loggedEvents").contains("sign_up_screen"));
    }

    /** What an analytics stand-in was given. */
    @SuppressWarnings("unchecked")
    private static List<String> recorded(Object standIn, String field) throws Exception {
        Field list = standIn.getClass().getDeclaredField(field);
        list.setAccessible(true);
        synchronized (standIn) {
            return new ArrayList<>((List<String>) list.get(standIn));
        }
    }
}
