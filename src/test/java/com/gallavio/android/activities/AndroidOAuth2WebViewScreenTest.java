package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The OAuth2 sign-in page (AndroidOAuth2WebViewScreen), opened with the intent the app starts for
 * it, sets up its web view (JavaScript on, nothing from the cache) and, with no tokens stored,
 * builds the authorization request. That request carries the app's client id, which the app keeps
 * encoded and this build does not decode: the screen stops there, refusing the client id. (What
 * follows, loading the sign-in page and taking its redirect, needs the real client id.)
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidOAuth2WebViewScreenTest {

    @Test
    public void setsUpTheWebViewAndStopsAtTheEncodedClientId() throws Exception {
        Intent intent = ScreenRoute.intentFor(Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID, null);
        assertEquals(AndroidOAuth2WebViewScreen.class.getName(), intent.getComponent().getClassName());
        ActivityController<AndroidOAuth2WebViewScreen> screen = Robolectric.buildActivity(AndroidOAuth2WebViewScreen.class, intent);
        try {
            screen.create();
            throw new AssertionError("the authorization request was built without the client id");
        } catch (IllegalArgumentException refused) {
            assertEquals("Invalid OAuth2 client id", refused.getMessage());
        }
        WebView web = screen.get().findViewById(R.id.oauth2_webview);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
    }
}
