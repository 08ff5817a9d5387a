/*
 * Opens the item previewer for one account through the controller's sync manager, captured at
 * construction, at a given list position with a request builder and result callback; both entry
 * points catch any exception, log it under the Previewer tag and return normally.
 */
package com.gallavio.client.controller;

import com.gallavio.util.LogUtils;

import app.screen.ScreenNavigator;
import app.screen.ScreenResult;
import app.sync.refresh.RefreshablePlugin;

public class PreviewHandler {

    private ScreenNavigator previewer;
    private RefreshablePlugin account;

    public PreviewHandler(RefreshablePlugin accountPlugin, Controller controller) {
        this.account = accountPlugin;
        this.previewer = controller.getSyncManager();
    }

    /**
     * Opens the previewer with the default option. Any failure is logged and swallowed, so
     * callers get no signal.
     */
    public void showPreview(final ListRequestBuilder requestBuilder, final int position, final ScreenResult result) {
        try {
            previewer.showPreviewer(account, requestBuilder, position, result);
        } catch (Exception e) {
            LogUtils.error("Previewer", PreviewHandler::openItemErrorMessage, e);
        }
    }

    /**
     * Same as showPreview but forwards a PreviewerOption; failures are logged with the same text
     * and swallowed alike.
     */
    public void showPreviewWithOption(final ListRequestBuilder requestBuilder, final int position, final ScreenResult result, PreviewerOption option) {
        try {
            previewer.showPreviewer(account, requestBuilder, position, result, option);
        } catch (Exception e) {
            LogUtils.error("Previewer", PreviewHandler::openItemErrorMessageWithOption, e);
        }
    }

    private static String openItemErrorMessage() {
        return "Cannot show open item screen";
    }

    private static String openItemErrorMessageWithOption() {
        return "Cannot show open item screen";
    }
}
