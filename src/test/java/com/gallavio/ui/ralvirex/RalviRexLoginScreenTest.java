package com.gallavio.ui.ralvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.customization.Customization;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Mobile Connect sign-in: the screen opens the operator's authorization page (res
 * mobile_connect_login_url, on the app's server); when the page sends the user back to the
 * redirect URL with a code and a state, the screen has the server validate them and keeps the
 * session tokens the server issues, signs in with them and moves on to the next screen of the
 * startup flow. The app is set up for operator sign-in as a build whose customization gives auth
 * type 1 (token credentials) has it. Robolectric's WebView loads no pages, so the redirect is
 * handed to the screen's WebViewClient as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class RalviRexLoginScreenTest {

    @Test
    public void theOperatorsRedirectSignsTheUserIn() throws Exception {
        StandInServer server = SignedInApp.startServer();
        Customization customization = Controller.getInstance().getCustomization();
        Controller.getInstance().getConfiguration().setAuthType(1);
        Controller.getInstance().getConfiguration().setAccessToken(null);
        long lastSignIn = Controller.getInstance().getNotifier().getOrDefault("STORE_KEY_LAST_AUTH_TIMESTAMP", Long.class, 0L);

        ActivityController<RalviRexLoginScreen> screen = ScreenRoute.open(Controller.ScreenID.RALVIREX_LOGIN_SCREEN, null);
        ShadowWebView web = shadowOf(screen.get().webView);
        assertTrue(customization.getMobileConnectLoginUrl(), customization.getMobileConnectLoginUrl().endsWith("/mobileconnect/authorize"));
        assertEquals(customization.getMobileConnectLoginUrl(), web.getLastLoadedUrl());
        ScreenRoute.forgetStarted();

        web.getWebViewClient().onPageStarted(screen.get().webView,
                customization.getMobileConnectRedirectUrl() + "?code=operator-code&state=operator-state", null);
        SignedInApp.await(() -> Controller.getInstance().getConfiguration().getAccessToken() != null, "validated tokens");

        // The server took the code and state and issued the session tokens the app now holds.
        String token = Controller.getInstance().getConfiguration().getAccessToken();
        assertEquals(200, status(server.getBaseUrl() + "/sapi/profile?action=get", "Bearer " + token));
        // The app signs in with them and moves on: a new user has no e-mail address yet, so the
        // startup flow asks for it next.
        SignedInApp.awaitLogin(lastSignIn);
        assertEquals(AndroidEmailRequestScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    private static int status(String url, String authorization) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestProperty("Authorization", authorization);
        return c.getResponseCode();
    }
}
