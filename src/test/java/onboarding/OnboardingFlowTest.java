package onboarding;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Onboarding of a signed-out user: its sign-in button leads to the sign-in screen the app is set up for. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowTest {

    @Test
    public void theSignInButtonLeadsToSignIn() throws Exception {
        StandInServer server = SignedInApp.startServer();
        try {
            ScreenRoute.forgetStarted();
            OnboardingActivity screen = ScreenRoute.<OnboardingActivity>open(Controller.ScreenID.ONBOARDING_SCREEN_ID, null).get();
            screen.findViewById(R.id.onboarding_signin_primary_action_button).performClick();
            Intent next = ScreenRoute.awaitNextStarted();
            // Neither OAuth nor mobile sign-up is set up for this app: the plain sign-in screen.
            assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
