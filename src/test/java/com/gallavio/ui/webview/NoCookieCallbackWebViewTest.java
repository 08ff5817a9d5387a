/*
 * Opens the web view screen by its screen ID with a URL, a callback path and a title as extras. It
 * checks that the page loads and the title is shown. It then hands the WebViewClient a main-frame
 * request whose path matches the callback. The client must claim that request, finish the screen
 * with RESULT_OK and return the full URL under RESULT_URL.
 */
package com.gallavio.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The sign-up/help web page: loads its page and hands the callback page's title back to the opener. */
@RunWith(RobolectricTestRunner.class)
public class NoCookieCallbackWebViewTest {

    @Test
    public void loadsThePageAndReturnsWhenTheCallbackPageIsReached() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("PARAM_URL", "https://signup.example/start");
        // PARAM_CALLBACK is a path, not a full URL. The request below matches it by path even
        // though it also carries a query.
        extras.putString("PARAM_CALLBACK", "/signup/done");
        extras.putString("PARAM_TITLE", "Sign up");
        NoCookieCallbackWebView screen = ScreenRoute.<NoCookieCallbackWebView>open(Controller.ScreenID.WEB_VIEW_SCREEN_ID, extras).get();
        WebView webView = screen.findViewById(R.id.actwebview_webview);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://signup.example/start", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Sign up", screen.getSupportActionBar().getTitle().toString());

        // Only getUrl and isForMainFrame carry meaning for this check. The remaining methods
        // return fixed values to satisfy the interface.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://signup.example/signup/done?ok"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // A true return means the client handles the URL itself and the WebView does not load the
        // callback page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request));

        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The returned URL keeps its "?ok" query, so the opener receives the whole callback URL
        // and not just its path.
        assertEquals("https://signup.example/signup/done?ok", shadow.getResultIntent().getStringExtra("RESULT_URL"));
    }
}
