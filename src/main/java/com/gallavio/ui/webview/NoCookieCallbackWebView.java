/*
 * WebView screen that starts with no stored cookies. It finishes with the page title and URL once
 * navigation reaches a URL containing the PARAM_CALLBACK text. Its client is built during the base
 * onCreate, and the initial load is already queued before this onCreate removes the cookies. Load
 * errors show the base retry dialog and blank the page.
 */
package com.gallavio.ui.webview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gallavio.util.StringUtils;
import com.gallavio.util.Log;

public class NoCookieCallbackWebView extends BaseWebViewActivity {

    @Override
    protected WebViewClient createWebViewClient() {
        // Without PARAM_CALLBACK, callbackUrl stays null and no page ever ends the screen.
        CallbackWebViewClient webViewClient = new CallbackWebViewClient();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Set callback url
            if (extras.containsKey("PARAM_CALLBACK")) {
                // Both onPageFinished and shouldOverrideUrlLoading test URLs against this value.
                webViewClient.setCallbackUrl(extras.getString("PARAM_CALLBACK"));
            }
        }

        return webViewClient;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start without any stored cookies
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
    }

    private class CallbackWebViewClient extends WebViewClient {
        private String callbackUrl;

        public void setCallbackUrl(String callbackUrl) {
            this.callbackUrl = callbackUrl;
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // Form data is sent again without asking the user.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (Log.isLoggable(3)) {
                Log.debug("CustomWebViewClient", "onPageFinished: " + url);
            }
            // A plain substring test: a callback of "/done" matches any URL containing it, query
            // string included.
            if (StringUtils.isNotEmpty(callbackUrl) && url.contains(callbackUrl)) {
                finishWithResult(view.getTitle(), url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (Log.isLoggable(3)) {
                Log.debug("CustomWebViewClient", "onReceivedError: " + errorCode + " " + description);
            }

            // The dialog is shown, and the failed page is then replaced with empty HTML. The
            // failing URL is kept as the base and history URL.
            showLoadError(failingUrl, errorCode);

            view.loadDataWithBaseURL(failingUrl, "<html></html>", "text/html", null, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // With no callback set, every navigation stays inside the WebView.
            if (StringUtils.isNotEmpty(callbackUrl)) {
                try {
                    String url = request.getUrl().toString();
                    // A match ends the screen, and returning true stops the WebView from loading
                    // the callback page.
                    if (url.contains(callbackUrl)) {
                        finishWithResult(view.getTitle(), url);
                        return true;
                    } else {
                        return false;
                    }
                } catch (Throwable e) {
                    // Any exception is logged, and the decision falls back to the default
                    // WebViewClient handling.
                    Log.error("CustomWebViewClient", CallbackWebViewClient::overrideErrorMessage, e);
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
            return false;
        }

        private static String overrideErrorMessage() {
            return "Failed to override url loading";
        }
    }

}
