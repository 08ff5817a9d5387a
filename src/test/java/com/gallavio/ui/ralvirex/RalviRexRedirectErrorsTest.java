/*
 * Feeds the sign-in screen's WebViewClient an operator redirect that carries an access_denied
 * error and no code. It waits for the screen to finish and then checks that no access token was
 * stored.
 */
package com.gallavio.ui.ralvirex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Rules of the Mobile Connect redirect: a redirect without a code, carrying the operator's
 * "user cancelled" error, closes the sign-in screen without validating anything.
 */
@RunWith(RobolectricTestRunner.class)
public class RalviRexRedirectErrorsTest {

    @Test
    public void aCancelledOperatorSignInClosesTheScreen() throws Exception {
        SignedInApp.startServer();
        // The token starts out null, so a token found afterwards would mean a validation ran.
        Controller.getInstance().getConfiguration().setAccessToken(null);
        ActivityController<RalviRexLoginScreen> screen = ScreenRoute.open(Controller.ScreenID.RALVIREX_LOGIN_SCREEN, null);

        // The error_description value is URL-encoded ("user%20cancelled"), just as it would appear
        // in a real redirect.
        shadowOf(screen.get().webView).getWebViewClient().onPageStarted(screen.get().webView,
                Controller.getInstance().getCustomization().getMobileConnectRedirectUrl()
                        + "?error=access_denied&error_description=user%20cancelled", null);
        SignedInApp.await(() -> screen.get().isFinishing(), "screen closed");

        assertTrue(screen.get().isFinishing());
        // The token is still null, which shows the cancelled redirect never reached the server's
        // token exchange.
        assertNull(Controller.getInstance().getConfiguration().getAccessToken());
    }
}
