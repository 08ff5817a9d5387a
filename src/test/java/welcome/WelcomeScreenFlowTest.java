package welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * The welcome screen of a signed-out user (basic sign-in with mobile sign-up): its main button
 * starts sign-up, which asks the user to accept the terms and then opens the sign-up screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenFlowTest {

    @Test
    public void theMainButtonLeadsThroughTheTermsToSignUp() throws Exception {
        StandInServer server = SignedInApp.startServer();
        try {
            // Clearing earlier recorded starts makes awaitNextStarted return the intent that this
            // click produces.
            ScreenRoute.forgetStarted();
            AndroidWelcomeScreen screen = ScreenRoute.<AndroidWelcomeScreen>open(Controller.ScreenID.WELCOME_SCREEN_ID, null).get();
            screen.findViewById(R.id.welcomescreen_main_action).performClick();
            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidTermsOfServiceScreen.class.getName(), next.getComponent().getClassName());
            assertTrue(screen.isFinishing());

            // The started intent is only recorded, so the terms screen is launched from it here to
            // be driven.
            AndroidTermsOfServiceScreen terms = ScreenRoute.<AndroidTermsOfServiceScreen>start(next).get();
            ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
            terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();

            Intent signup = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidSignupScreen.class.getName(), signup.getComponent().getClassName());
            assertTrue(terms.isFinishing());
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }
}
