/*
 * Abstract base screen that hosts one WebView and leaves the WebViewClient to subclasses. onCreate
 * gets the display manager and strings from the controller, inflates the layout and configures the
 * view. It then sets the title and loads the URL found in the PARAM_TITLE and PARAM_URL extras.
 * Loads are posted to the WebView, and a request for the page already shown reloads it. A chrome
 * client drives the progress bar and logs console messages. Back walks the web history before
 * leaving. The up button finishes with RESULT_OK, and onDestroy clears and destroys the WebView.
 */
package com.gallavio.ui.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.ui.BaseActivity;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidDisplayManager;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.ErrorCodes;
import com.gallavio.util.Log;
import com.gallavio.zefiro.R;

import messages.MessageLookup;

import common.Optional;

import app.screen.ScreenView;

public abstract class BaseWebViewActivity extends BaseActivity implements ScreenView {

    private AndroidDisplayManager activityController;
    private MessageLookup strings;

    /**
     * Empty before onCreate finds the view and again after onDestroy. Every ifPresent call outside
     * that window does nothing.
     */
    private Optional<WebView> webViewHolder = Optional.empty();

    private ProgressBar progressBar;

    @Override
    public Activity getScreenActivity() {
        return this;
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WEB_VIEW_SCREEN_ID;
    }

    /**
     * Called from configureWebView during onCreate, before any URL is loaded, so subclasses can
     * read the intent here.
     */
    protected abstract WebViewClient createWebViewClient();

    protected void configureWebView(WebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        WebViewClient wb = createWebViewClient();
        ProgressWebChromeClient pc = new ProgressWebChromeClient();
        webView.setWebViewClient(wb);
        webView.setWebChromeClient(pc);
    }

    protected Optional<WebView> getWebViewHolder() {
        return webViewHolder;
    }

    /**
     * Uses strings and activityController, which are set in onCreate. Error codes that ErrorCodes
     * calls recoverable get the network message and all others get the generic one. Retry loads
     * the failing URL again, and cancel finishes the activity.
     */
    protected void showLoadError(String failingUrl,  int errorCode) {
        String retry = strings.getMessage("webview_error_button_try_again");
        String cancel = strings.getMessage("webview_error_button_cancel");
        String message = ErrorCodes.isRecoverableError(errorCode) ? strings.getMessage("webview_error_message_network")
                : strings.getMessage("webview_error_message_generic");

        activityController.showThreeButtonDialog(this, message, () -> retryLoad(failingUrl), retry, this::finish, cancel, 0L);
    }

    private void retryLoad(String url) {
        loadUrl(url);
    }

    private void loadUrl(final String url) {
        // Passes a supplier rather than a built string for the log text.
        Log.debugLazy("WebViewScreen", () -> loadUrlMessage(url));
        webViewHolder.ifPresent(it -> postLoadUrl(url, it));
    }

    private static String loadUrlMessage(String url) {
        return "loadUrl: " + url;
    }

    private static void postLoadUrl(final String url, WebView webView) {
        // post queues the load on the view's message queue instead of loading inside the caller.
        webView.post(() -> loadUrlIntoView(webView, url));
    }

    private static void loadUrlIntoView(WebView webView, String url) {
        // A request for the URL the view already shows, such as a retry of the same page, becomes
        // reload() rather than a fresh loadUrl.
        if (webView.getUrl() != null && webView.getUrl().equals(url)) {
            webView.reload();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.debugLazy("WebViewScreen", BaseWebViewActivity::createOnSaveMessage);
        // The WebView state is written into the same bundle as the activity state.
        webViewHolder.ifPresent(it -> saveWebViewState(outState, it));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        Log.debugLazy("WebViewScreen", BaseWebViewActivity::createOnRestoreMessage);

        webViewHolder.ifPresent(it -> restoreWebViewState(inState, it));
    }

    private static String createOnSaveMessage() {
        return "onSaveInstanceState";
    }

    private static String createOnRestoreMessage() {
        return "onRestoreInstanceState";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.debugLazy("WebViewScreen", () -> createOnCreateMessage());

        // The controller's sync manager is cast to AndroidDisplayManager. showLoadError depends on
        // that type for its dialog.
        Controller controller = AppInitializer.getInstanceCompat(this).getController();
        activityController = (AndroidDisplayManager) controller.getSyncManager();
        strings = controller.getSourceManager();

        setContentView(R.layout.actwebview);

        progressBar = findViewById(R.id.actwebview_progressbar);
        // The holder must be filled before configureWebView and loadUrl, because both reach the
        // view only through it.
        webViewHolder = Optional.of((WebView) findViewById(R.id.actwebview_webview));

        // Enables the up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webViewHolder.ifPresent(this::configureWebView);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras are optional; with no PARAM_URL nothing is loaded.
        if (extras != null) {
            // Set title
            if (extras.containsKey("PARAM_TITLE")) {
                getSupportActionBar().setTitle(extras.getString("PARAM_TITLE"));
            }
            // Load the page
            if (extras.containsKey("PARAM_URL")) {
                loadUrl(extras.getString("PARAM_URL"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the screen only when there is
        // nowhere to go back to.
        if (webViewHolder.isPresent() && webViewHolder.get().canGoBack()) {
            webViewHolder.get().goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up finishes with RESULT_OK and no result extras, instead of the default up handling.
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static String createOnCreateMessage() {
        return "onCreate";
    }

    private void close() {
        finishWithResult(null, null);
    }

    /**
     * A null title or url is left out of the result intent. The result code is RESULT_OK either
     * way.
     */
    protected void finishWithResult(String title, String url) {
        Intent resIntent = new Intent();
        if (title != null) {
            resIntent.putExtra("RESULT_TITLE", title);
        }
        if (url != null) {
            resIntent.putExtra("RESULT_URL", url);
        }
        setResult(RESULT_OK, resIntent);
        BaseWebViewActivity.this.finish();
    }

    @Override
    public void onDestroy() {
        // The WebView is cleared and destroyed before super.onDestroy. Emptying the holder makes
        // any later ifPresent do nothing.
        webViewHolder.ifPresent(this::destroyWebView);
        webViewHolder = Optional.empty();
        super.onDestroy();
    }

    private void destroyWebView(WebView webView) {
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.destroy();
        }
    }

    private static void saveWebViewState(Bundle bundle, WebView webView) {
        webView.saveState(bundle);
    }

    private static void restoreWebViewState(Bundle savedInstanceState, WebView webView) {
        webView.restoreState(savedInstanceState);
    }

    public class ProgressWebChromeClient extends WebChromeClient {
        /**
         * Produces text of the form "message @ line: source".
         */
        private static String formatConsoleMessage(ConsoleMessage consoleMessage) {
            return String.format("%s @ %d: %s",
                            consoleMessage.message(),
                            consoleMessage.lineNumber(),
                            consoleMessage.sourceId());
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.warn("ProgressWebChromeClient", () -> formatConsoleMessage(consoleMessage));
            // Returning true marks the console message as handled, so the WebView does not log it
            // itself.
            return true;
        }

        @Override
        public void onProgressChanged(WebView webview, int progress) {
            super.onProgressChanged(webview, progress);

            progressBar.setProgress(progress);
            // The bar hides only at exactly 100; a value such as 40 keeps it visible and filled to
            // 40.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
