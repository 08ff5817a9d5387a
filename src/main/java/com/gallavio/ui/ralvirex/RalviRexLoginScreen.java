/*
 * Runs a web sign-in page and drives it from the states of RalviRexViewModel. Page starts and load
 * errors from the WebViewClient are pushed as actions into relay, which onCreate hands to the view
 * model. Each emitted state goes to LoginStateHandler, which shows or hides the wait dialog, loads
 * URLs, starts native login through the AuthenticationController, or shows error dialogs. Load
 * progress travels separately through progressSubject to the progress bar. Leaving by back or up
 * closes the screen and may open onboarding or welcome.
 */
package com.gallavio.ui.ralvirex;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import app.analytics.AnalyticsHolder;
import app.analytics.events.AuthenticationReporter;
import app.screen.ScreenNavigator;
import app.ui.ViewModelFactory;
import app.wiring.AppFactory;

import com.gallavio.android.NonFatalError;
import com.gallavio.android.ViewUtils;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NonFatalErrorHandler;
import com.gallavio.client.controller.OnboardingCustomization;
import com.gallavio.client.controller.Refreshable;
import com.gallavio.client.controller.SkipWelcomeScreenCustomization;
import com.gallavio.domain.ralvirex.RalviRexAction;
import com.gallavio.domain.ralvirex.RalviRexState;
import com.gallavio.domain.ralvirex.RalviRexViewModel;
import com.gallavio.platform.DialogManager;
import com.gallavio.util.RxUtils;
import com.gallavio.zefiro.R;

import com.jakewharton.rxrelay2.PublishRelay;

import io.reactivex.subjects.PublishSubject;

import messages.MessageLookup;

import schedulers.MainThreadScheduler;

public class RalviRexLoginScreen extends ScreenBasicFragmentActivity implements Refreshable {

    private OnboardingCustomization onboarding;
    private SkipWelcomeScreenCustomization skipWelcome;
    private RalviRexViewModel viewModel;
    private DialogManager fm;
    private ScreenNavigator um;
    private MessageLookup ll;
    protected WebView webView;
    private Dialog dialog;
    private ProgressBar pb;
    /**
     * Fed by the chrome client on every progress change and consumed on the main thread by
     * updateProgress.
     */
    PublishSubject<Integer> progressSubject = PublishSubject.create();
    /**
     * Id of the open progress dialog, with -1 meaning none. It is static, so every instance of
     * this screen shares one id.
     */
    private static int waitDialog = -1;
    private LoginStateHandler observer;

    /**
     * Carries page events to the view model once onCreate has called submitActions.
     */
    private PublishRelay<RalviRexAction> relay = PublishRelay.create();

    private void configureWebView(WebView wv) {
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);

        // On tablets the default user agent is replaced by the mobile one from ViewUtils, so the
        // page sees a phone user agent.
        if (getResources().getBoolean(R.bool.isTablet)) {
            String desktopUa = wv.getSettings().getUserAgentString();
            String mobileUa = ViewUtils.toMobileUserAgent(desktopUa);
            wv.getSettings().setUserAgentString(mobileUa);
        }

        wv.getSettings().setSupportMultipleWindows(true);

        // Passwords and form data are not saved, and all existing cookies are removed, so no
        // earlier session's cookies reach the sign-in page.
        wv.getSettings().setSavePassword(false);
        wv.getSettings().setSaveFormData(false);

        CookieSyncManager.createInstance(this.getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                relay.accept(RalviRexAction.loaded(url));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // it loads an empty html so that we have the failing url in the navigation history
                view.loadDataWithBaseURL(failingUrl, "<html></html>", "text/html", null, failingUrl);
                relay.accept(RalviRexAction.loadedWithError(failingUrl, errorCode));
            }
        };
        WebChromeClient wcc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressSubject.onNext(progress);
            }
        };

        // Activity.runOnUiThread runs the action at once when already on the UI thread, as it is
        // from onCreate.
        runOnUiThread(() -> attachWebClients(wv, webClient, wcc));
    }

    /**
     * Closes this screen through um before choosing the next one, so it is closed even when
     * skip-welcome means nothing else opens.
     */
    private void openNextScreen() {

        this.um.closeScreen(this);

        if (!skipWelcome.getSkipWelcomeScreen()) { // only if skipWelcome is not enabled
            if (this.onboarding.getUseOnboardingFeatureOriented()) {
                // If onboarding enabled open the onboarding screen
                this.um.showScreenById(Controller.ScreenID.ONBOARDING_SCREEN_ID);
            } else {
                // open the welcome screen
                this.um.showScreenById(Controller.ScreenID.WELCOME_SCREEN_ID);
            }
        }
    }

    /**
     * Must run after webView is found, because LoginStateHandler keeps the reference it is given.
     * The user-disabled callback reads observer when it fires, so assigning observer after
     * creating the controller still works.
     */
    private void initDependencies() {
        this.ll = AppFactory.getExperiments();
        this.um = AppFactory.getUploadStatus();
        this.fm = AppFactory.getDialogManager();
        this.onboarding = Controller.getInstance().getOnboardingCustomization();
        this.skipWelcome = Controller.getInstance().getSkipWelcomeScreenCustomization();
        AuthenticationController controller = AppFactory.createStartupController(this, this, () -> showUserDisabledError());
        observer = new LoginStateHandler(
                this,
                ll,
                webView,
                fm,
                controller,
                NonFatalError.of("RalviRexLoginScreen", "authentication")
        );
    }

    private static void attachWebClients(WebView wv, WebViewClient webClient, WebChromeClient wcc) {
        wv.setWebViewClient(webClient);
        wv.setWebChromeClient(wcc);
    }

    /**
     * Maps each view model state onto the screen, acting only through the activity, web view,
     * dialog manager and authentication controller passed to it.
     */
    protected static class LoginStateHandler {
        private final RalviRexLoginScreen activity;
        private final MessageLookup strings;
        private final DialogManager dialogs;
        private final WebView webView;
        private final AuthenticationController authFlow;
        private final NonFatalErrorHandler errorReporter;

        public LoginStateHandler(RalviRexLoginScreen activity,
                MessageLookup strings,
                WebView webView,
                DialogManager dialogs,
                AuthenticationController authFlow,
                NonFatalErrorHandler errorReporter) {
            this.activity = activity;
            this.strings = strings;
            this.webView = webView;
            this.dialogs = dialogs;
            this.authFlow = authFlow;
            this.errorReporter = errorReporter;
        }

        /**
         * Called only from the NetworkErrorState branch, so the cast holds.
         */
        private void loadRetryUrl(RalviRexState state) {
            webView.loadUrl(((RalviRexState.NetworkErrorState) state).getUrl());
        }

        private void finishOnCancel() {
            activity.finish();
        }

        private void finishAfterError() {
            activity.finish();
        }

        private void finishAfterDisabled() {
            activity.finish();
        }

        /**
         * Any state other than LoadingState closes the wait dialog first. Repeated LoadingState
         * states open only one dialog, because showWaitDialog checks waitDialog. For example,
         * NetworkErrorState hides the wait dialog and then offers try again, which reloads the
         * state's URL, or cancel, which finishes the screen.
         */
        public void handleState(RalviRexState state) {
            if (state instanceof RalviRexState.LoadingState) {
                activity.showWaitDialog();
            } else {
                activity.hideWaitDialog();
            }

            if (state instanceof RalviRexState.OpenState) {
                webView.loadUrl(((RalviRexState.OpenState) state).getUrl());
            } else if (state instanceof RalviRexState.ValidatedState) {
                authFlow.startLogin();
            } else if (state instanceof RalviRexState.NetworkErrorState) {
                String message = strings.getMessage("webview_error_message_generic");
                String button1 = strings.getMessage("webview_error_button_try_again");
                String button2 = strings.getMessage("webview_error_button_cancel");
                Runnable handler1 = () -> loadRetryUrl(state);
                Runnable handler2 = () -> finishOnCancel();
                dialogs.createDialog(activity, null, message, button1, handler1, button2, handler2);
            } else if (state instanceof RalviRexState.ErrorState) {
                RalviRexState.ErrorState errorState = (RalviRexState.ErrorState) state;
                // A user cancel finishes quietly. Any other throwable shows a dialog that finishes
                // the screen on OK and is reported as a non-fatal error.
                if (errorState.getThrowable() instanceof RalviRexViewModel.CancelledByUser) {
                    activity.finish();
                } else {
                    Runnable handler = activity::finish;
                    String message = strings.getMessage("ralvirex_error_message_generic");
                    String button = strings.getMessage("ralvirex_error_message_ok_button");
                    dialogs.createDialog(activity, null, message, button, handler, null, null)
                            .subscribe(activity::setWaitDialog, RxUtils.LOG_ERROR);
                    errorReporter.report(errorState.getThrowable());
                }
            } else if (state instanceof RalviRexState.SapiErrorState) {
                RalviRexState.SapiErrorState errorState = (RalviRexState.SapiErrorState) state;
                // The message is chosen by getSapiErrorCode within the ralvirex message
                // group.
                String message = strings.getErrorMessage(errorState.getSapiErrorCode(), "ralvirex");
                String button = strings.getMessage("ralvirex_error_message_ok_button");
                // Unlike the generic error branch, this one reports nothing to errorReporter.
                Runnable handler = () -> finishAfterError();
                dialogs.createDialog(activity, null, message, button, handler, null, null)
                        .subscribe(activity::setWaitDialog, RxUtils.LOG_ERROR);
            }
        }

        /**
         * Reached from the AuthenticationController through showUserDisabledError; OK finishes the
         * screen.
         */
        public void showUserDisabledDialog() {
            dialogs.showAlert(activity,
                    null,
                    strings.getMessage("ralvirex_error_message_user_disabled"),
                    strings.getMessage("ralvirex_error_message_ok_button"),
                    () -> finishAfterDisabled()
            );
        }
    }

    private void showUserDisabledError() {
        observer.showUserDisabledDialog();
    }

    /**
     * A value of 100 hides the bar and any other value shows it; for example, 45 sets the bar to
     * 45 and makes it visible.
     */
    private void updateProgress(Integer progress) {
        //Update the progress meter
        pb.setProgress(progress);
        if (progress == 100) {
            pb.setVisibility(View.GONE);
        } else {
            pb.setVisibility(View.VISIBLE);
        }
    }

    private void handleLoginState(RalviRexState state) {
        observer.handleState(state);
    }

    /**
     * Resetting waitDialog to -1 lets the next LoadingState open a new dialog. With no dialog
     * open, this does nothing.
     */
    protected void hideWaitDialog() {
        if (waitDialog != -1) {
            Controller.getInstance().getSyncManager().closeProgressDialog(this, waitDialog);
            waitDialog = -1;
        }
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.RALVIREX_LOGIN_SCREEN;
    }

    /**
     * Launches a new intent for this same screen id from the startup flow, then finishes this
     * instance.
     */
    @Override
    public void refresh() {
        Intent it = AppFactory.createStartupFlow(true, getApplicationContext()).createIntentForScreen(getScreenId(), this);
        AppFactory.createDefaultSettings().startActivity(this, it);
        finish();
    }


    /**
     * Holds the error Dialog in dialog, separate from the progress id kept in waitDialog.
     */
    public void setWaitDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    protected void showWaitDialog() {

        if (waitDialog == -1) {

            String msg = this.ll.getMessage("message_please_wait");
            waitDialog = Controller.getInstance()
                    .getSyncManager()
                    .showProgressDialog(this, msg);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the web view history first and calls openNextScreen only when nothing is
        // left. The blank page loaded on an error keeps the failing URL in that history.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            openNextScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this, ViewModelFactory.getInstance())
                .get(RalviRexViewModel.class);

        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.actoauth2);
        webView = findViewById(R.id.oauth2_webview);

        initDependencies();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        configureWebView(webView);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pb = findViewById(R.id.oauth2_progressbar_Horizontal);

        // Both subscriptions are tied to the lifecycle disposable. States are subscribed before
        // the relay is handed to submitActions.
        getLifecycleDisposable().add(viewModel.getStates().subscribe(
                this::handleLoginState,
                RxUtils.LOG_ERROR
        ));

        viewModel.submitActions(relay);

        getLifecycleDisposable().add(
                progressSubject
                        .observeOn(MainThreadScheduler.get())
                        .subscribe(this::updateProgress, RxUtils.LOG_ERROR)
        );

        // Runs on every onCreate, so a recreated screen reports the start again.
        AuthenticationReporter.create(AnalyticsHolder.monitor).reportAuthenticationStarted();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up skips the web view history that back walks through and leaves at once.
                openNextScreen();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the last stored error dialog is dismissed and cleared here; the progress dialog
        // tracked by waitDialog is left as it is.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
