package onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Onboarding of a signed-out user: its main button leads to the sign-up the app is set up for. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowTest {

    @Test
    public void theMainButtonLeadsToSignUp() throws Exception {
        StandInServer server = SignedInApp.startServer();
        try {
            ScreenRoute.forgetStarted();
            OnboardingActivity screen = ScreenRoute.<OnboardingActivity>open(Controller.ScreenID.ONBOARDING_SCREEN_ID, null).get();
            screen.findViewById(R.id.onboarding_signin_primary_action_button).performClick();
            Intent next = ScreenRoute.awaitNextStarted();
            // No OAuth, mobile sign-up on: the terms screen, which signs up once they are accepted.
            assertEquals(AndroidTermsOfServiceScreen.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("signup_on_accept", false));
        } finally {
            server.stop();
        }
    }
}
