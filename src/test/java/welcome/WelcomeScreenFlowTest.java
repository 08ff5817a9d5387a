package welcome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The welcome screen of a signed-out user: its main button leads to the sign-in screen (basic sign-in set up). */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenFlowTest {

    @Test
    public void theMainButtonLeadsToSignIn() throws Exception {
        StandInServer server = SignedInApp.startServer();
        try {
            ScreenRoute.forgetStarted();
            AndroidWelcomeScreen screen = ScreenRoute.<AndroidWelcomeScreen>open(Controller.ScreenID.WELCOME_SCREEN_ID, null).get();
            screen.findViewById(R.id.welcomescreen_main_action).performClick();
            Intent next = ScreenRoute.awaitNextStarted();
            // Neither OAuth nor mobile sign-up is set up for this app: the plain sign-in screen.
            assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
