/*
 * Runs an OAuth2 login inside a WebView and reacts to the pages it loads. onCreate gets the
 * controller, uses its sync manager as an AndroidDisplayManager for dialogs and its source manager
 * for strings. It also warns when an account already exists, configures the WebView and builds the
 * screen controller, which may log out and show disabled or deleted dialogs. loadAuthorizationUrl
 * clears cookies, installs the WebView and Chrome clients and loads the page. Each finished page
 * goes to handleRedirectUrl or handleRedirect and to onLogoutResult, after which the wait dialog
 * is hidden. The progress dialog id is static, and showPleaseWait defers itself until
 * onResumeFragments when the activity is not resumed.
 */
package com.gallavio.android.activities;

import app.ui.BaseActivity;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;


import app.family.AndroidControllerFactory;

import app.platform.ServiceLocator;

import com.gallavio.android.AndroidAccountManager;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.ViewUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.OAuth2ScreenController;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import app.wiring.AppFactory;

import app.screen.PromoView;

import messages.MessageLookup;

import app.analytics.AnalyticsHolder;

import app.analytics.events.AuthenticationReporter;

import network.ConnectivityChecker;

import ui.ToolbarHelper;

public class AndroidOAuth2WebViewScreen extends BaseActivity implements PromoView {

    private final static String OAUTH2_LOG_TAG = "AndroidOAuth2WebViewScreen";
    /**
     * Static, so it is shared by every instance of this activity; -1 means no progress dialog is
     * open.
     */
    private static int pendingDialogId = -1;

    private OAuth2ScreenController screenController;

    private WebView view;
    private ProgressBar progressBar;

    private Controller controller;
    private MessageLookup strings;
    private AndroidDisplayManager dialogController;

    private OAuth2WebViewClient webViewClient;
    private OAuth2ChromeClient chromeClient;

    /**
     * URL of the previous page start, compared in onPageStarted against the auth token URI.
     */
    private String lastUrl;

    /**
     * False until onResumeFragments runs and again after onSaveInstanceState. While false,
     * showPleaseWait only sets pendingDialogShow.
     */
    private boolean resumed = false;
    private boolean pendingDialogShow = false;

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    private class OAuth2ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            super.onProgressChanged(view, progress);
            progressBar.setProgress(progress);
            // Progress runs from 0 to 100. The bar is hidden only once the page reports 100 and
            // shown again on any lower value.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private class OAuth2WebViewClient extends WebViewClient {

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            // A form resubmission is always sent again, without asking the user.
            resend.sendToTarget();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Fall back to the page url when the page title is not handled as a redirect
            if (!screenController.handleRedirectUrl(AndroidOAuth2WebViewScreen.this.view.getTitle())) {
                screenController.handleRedirect(AndroidOAuth2WebViewScreen.this.view.getUrl());
            }
            screenController.onLogoutResult(url);
            hidePleaseWait();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            //Reset cache and history for the webview if the login url is invoked consecutive times.
            if (lastUrl != null && lastUrl.equals(controller.getCustomization().getOAuth2AuthTokenUri()) ) {
                clearCacheAndHistory();
            }
            lastUrl = url;
        }

        @Override
        public void onReceivedError(WebView view, int errCode, String description, String failingUrl) {
            reportLoadError(view, errCode, description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                String url = request.getUrl().toString();
                // A true result from handleRedirect stops the WebView from loading the URL. If it
                // throws, the failure is logged and the default WebViewClient decision is used.
                return screenController.handleRedirect(url);
            } catch (Throwable t) {
                Log.error("OAuth2WebViewClient", () -> overrideFailureMessage(), t);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            reportLoadError(view, error.getErrorCode(), error.getDescription().toString());
        }

        /**
         * Both onReceivedError overloads end here. Errors while online are only logged; when
         * offline, an alert is shown and the page is replaced with an empty document.
         */
        private void reportLoadError(WebView view, int errCode, String description) {
            Log.warn("OAuth2WebViewClient", () -> describeLoadError(errCode, description));
            ConnectivityChecker checker = new ConnectivityChecker();
            if (checker.isOffline()) {
                showErrorAndExit(strings.getString("refresh_failed_toast_network"));
                view.loadData("<html></html>", "text/html", null);
            }
        }

        private static String describeLoadError(int errCode, String description) {
            return "An error occurred while loading page:"
                    + " code=" + errCode
                    + " description=\"" + description + "\"."
                    + " In order to properly debug the issue, please consider to log the request url."
                    ;
        }

        private static String overrideFailureMessage() {
            return "Failed to override url loading";
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the state is saved, so showPleaseWait defers its dialog until
        // onResumeFragments sets this again.
        resumed = false;
        super.onSaveInstanceState(outState);
        // The WebView's own back and forward state goes into the same bundle and is read back in
        // onRestoreInstanceState.
        view.saveState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Runs after onCreate, so the toolbar set as the support action bar there is also passed
        // to ToolbarHelper.
        ToolbarHelper.attach(toolbar, this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        view.restoreState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below.
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        controller = AppInitializer.getInstanceCompat(this).getController();
        // The sync manager object doubles as the dialog controller for onCreateDialog, the
        // progress screen and activity tracking.
        dialogController = (AndroidDisplayManager) controller.getSyncManager();
        strings = controller.getSourceManager();

        Account account = AndroidAccountManager.getAccount(this);
        // An existing account triggers the one-account toast and handleAccountChange, but not
        // while a credential check is pending.
        if (account != null) {
            if (!controller.getConfiguration().isCredCheckPending()) {
                // Display a message to the user
                Toast toast = Toast.makeText(this, getString(R.string.alert_one_account_supported_1) + " " +
                                getString(R.string.account_label) + " " + getString(R.string.alert_one_account_supported_2),
                        Toast.LENGTH_LONG);
                toast.show();
                dialogController.handleAccountChange(this);
            }
        }
        setContentView(R.layout.actoauth2);

        // set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        progressBar = (ProgressBar) findViewById(R.id.oauth2_progressbar_Horizontal);

        view = (WebView) findViewById(R.id.oauth2_webview);
        configureWebView(view);

        screenController = new AndroidControllerFactory(this, controller, getApplicationContext());

        // In onCreate, resumed is still false, so this only sets pendingDialogShow. The dialog
        // actually appears in onResumeFragments.
        showPleaseWait();

        // Passes true only on a fresh start, not when recreated from saved state.
        screenController.logoutIfRequested(savedInstanceState == null);

        // The three checks are independent, so more than one dialog can be requested in the same
        // onCreate.
        if (controller.getConfiguration().isSyncPaused()) {
            Log.info(OAUTH2_LOG_TAG, () -> logSessionUnauthorized());
            screenController.showUserDisabledDialog();
        }

        if (controller.getConfiguration().isUserDisabled()) {
            Log.info(OAUTH2_LOG_TAG, () -> logSessionForbidden());
            screenController.showUserDisabledDialog();
        }

        if (controller.getConfiguration().isUserDeleted()) {
            Log.info(OAUTH2_LOG_TAG, () -> logSessionUserDeleted());
            screenController.showUserDeletedDialog();
        }
        AuthenticationReporter.create(AnalyticsHolder.monitor).reportAuthenticationStarted();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs known to dialogController by id take precedence; other ids fall back to the
        // default handling.
        Dialog dialog = null;
        if(dialogController != null){
            dialog = dialogController.getDialog(id);
        }
        if(dialog != null){
            return dialog;
        }else{
            return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDestroy() {
        // The view field is nulled after destroy, and the clear helpers check for null so later
        // calls do nothing.
        destroyWebView();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home) {
            // The up arrow leaves through navigateAfterLogin rather than stepping back in WebView
            // history.
            screenController.navigateAfterLogin();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The activity is registered with dialogController as started and visible only between
        // onResume and onPause.
        dialogController.removeStartedActivity(this);
        dialogController.removeVisibleActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dialogController.addStartedActivity(this);
        dialogController.addVisibleActivity(this);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        this.resumed = true;
        // Shows a dialog requested while the activity was not resumed, such as the one from
        // onCreate, then clears the request.
        if (pendingDialogShow) {
            showPleaseWait();
            pendingDialogShow = false;
        }
    }

    @Override
    public void onBackPressed() {
        // With history, the terms and conditions page exits via navigateAfterLogin, while any
        // other page goes back one step. With no history, the screen exits.
        if (view.canGoBack()) {
            if(screenController.isTermsAndConditionsUrl(view.getUrl())) { //check if the current page is the Terms and Conditions page
                Log.info(OAUTH2_LOG_TAG, () -> logBackPressedTermsUrl());
                screenController.navigateAfterLogin();
            } else {
                Log.info(OAUTH2_LOG_TAG, () -> logBackPressedOtherUrl());
                view.goBack();
            }
        } else {
            screenController.navigateAfterLogin();
        }
    }

    private void clearWebViewCache() {
        if(view != null){
            view.clearCache(true);
        }
    }

    private void clearWebViewHistory() {
        if(view != null){
            view.clearHistory();
        }
    }

    private void destroyWebView() {
        if(view != null){
            view.destroy();
            view = null;
        }
    }

    @Override
    public void loadAuthorizationUrl(final String url) {
        // Removing all cookies keeps an earlier session from being reused by the login page.
        CookieSyncManager.createInstance(getApplicationContext());
        final android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
        cm.removeAllCookie();
        webViewClient = new OAuth2WebViewClient();
        chromeClient = new OAuth2ChromeClient();
        // runOnUiThread runs at once when already on the UI thread, while view.post queues the
        // load behind it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setWebViewClient(webViewClient);
                view.setWebChromeClient(chromeClient);
            }
        });
        // Load the page after the listeners have been set
        view.post(new Runnable() {
            @Override
            public void run() {
                view.loadUrl(url);
            }
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.OAUTH2_WEBVIEW_SCREEN_ID;
    }

    @Override
    public void refresh() {
        // Restarts the startup flow pointed at this screen, then closes this instance.
        Intent startupIntent = AppFactory.createStartupFlow(false, getApplicationContext()).createIntentForScreen(getScreenId(), this);
        AppFactory.createDefaultSettings().startActivity(this, startupIntent);
        finish();
    }

    public void clearCacheAndHistory() {
        clearWebViewCache();
        clearWebViewHistory();
    }

    @Override
    public void showErrorAndExit(String message) {
        // The alert's OK button runs resetSessionAndExit.
        ServiceLocator.getDialogManager().showAlert(
                this, null, message, strings.getString("dialog_ok"),
                () -> resetSessionAndExit()
        );
    }

    private void resetSessionAndExit() {
        // Clearing the flag keeps the isUserDisabled check in onCreate from showing the dialog
        // again on the next start.
        controller.getConfiguration().setUserDisabled(false);
        screenController.navigateAfterLogin();
    }

    /**
     * Closes the progress dialog opened by showPleaseWait, if any, and marks none as pending.
     */
    @Override
    public void hidePleaseWait() {
        if (pendingDialogId != -1) {
            dialogController.closeDialog(this, pendingDialogId);
            pendingDialogId = -1;
        }
    }

    @Override
    public void showPleaseWait() {
        // Repeated calls while a dialog is open do nothing, so only one progress screen is shown
        // at a time.
        if (resumed) {
            if (pendingDialogId == -1) {
                String message = strings.getString("message_please_wait");
                pendingDialogId = this.dialogController.showProgressScreen(this, message);
            }
        } else {
            pendingDialogShow = true;
        }
    }

    private void configureWebView(WebView webView) {
        // JavaScript and DOM storage are enabled for the pages shown in this WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        // Never load pages from the cache
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // On tablets, present a mobile user agent to the server
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Only tablets, per the isTablet resource, get the user agent rewritten by
            // ViewUtils.toMobileUserAgent.
            String userAgent = webView.getSettings().getUserAgentString();
            userAgent = ViewUtils.toMobileUserAgent(userAgent);
            webView.getSettings().setUserAgentString(userAgent);
        }

        webView.getSettings().setSupportMultipleWindows(true);

        // Do not store passwords or form data
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(false);
    }

    private static String logBackPressedTermsUrl() {
        return "T&C webview onBackPressed";
    }

    private static String logBackPressedOtherUrl() {
        return "random webview onBackPressed";
    }

    private static String logSessionUnauthorized() {
        return "Last session encounter an HTTP 401 ERROR, invalid credentials. "
                + "Forced logout and warning message shown to user.";
    }

    private static String logSessionForbidden() {
        return "Last session encounter an HTTP 403 ERROR, user disabled. "
                + "Forced logout and dialog shown to user.";
    }

    private static String logSessionUserDeleted() {
        return "Last session encounter a user deleted ERROR. "
                + "Forced logout and dialog shown to user.";
    }
}
