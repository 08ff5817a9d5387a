/*
 * Drives a signed-in app through a forced logout. Posting a LogoutTrigger must start the login
 * screen and set the pending-credential-check and forced-logout flags. A second trigger, posted
 * while those flags are set, must start no activity once the main looper is drained.
 */
package account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapi.network.interceptor.AuthenticatorInterceptorInterfaces.LogoutHandler.Cause;
import com.gallavio.sync.LogoutTrigger;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import eventbus.GlobalEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Credentials refused by the server (the SAPI client posts a LogoutTrigger): the app is logged out
 * once and sent to sign in again; triggers that follow while the check is pending are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {

    @Test
    public void refusedCredentialsLogOutOnceAndLeadToTheSignInScreen() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // Clears earlier recorded starts, so awaitNextStarted sees only the activity that the
            // trigger causes.
            ScreenRoute.forgetStarted();
            GlobalEventBus.post(new LogoutTrigger(Cause.InvalidCredentials));
            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
            Configuration configuration = app.controller().getConfiguration();
            assertTrue(configuration.isCredCheckPending());
            assertTrue(configuration.isForcedLogout());

            GlobalEventBus.post(new LogoutTrigger(Cause.InvalidCredentials));
            // Idling the main looper first runs any work the second trigger posted, so a null next
            // activity means nothing was started, not merely that nothing had started yet.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
