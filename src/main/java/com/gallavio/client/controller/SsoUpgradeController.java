/*
 * Obtains a single-sign-on token and opens an external upgrade page with it. startUpgrade shows a
 * wait dialog when an activity is available, then runs GetSsoidTask on a new thread with a fresh
 * UpgradeLinkListener. The listener stores the result code and expiration time from handleCode and
 * handleTimestamp, and acts when handleText delivers the token. Code 0 builds the URL and shows
 * the web view screen, while code 1 posts an error toast. progressDialogId links the dialog opened
 * in startUpgrade to the one the listener closes.
 */
package com.gallavio.client.controller;

import android.app.Activity;

import app.screen.ScreenNavigator;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.engine.GetSsoidTask;
import com.gallavio.util.Log;

import messages.MessageLookup;

import common.Optional;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

public class SsoUpgradeController {
    private final Customization customization;
    private final Configuration configuration;
    /**
     * Stays -1 when no wait dialog was opened, which happens whenever no activity is present.
     */
    private int progressDialogId = -1;
    private final ScreenNavigator uiController;
    private final MessageLookup resources;
    private final Optional<Activity> activityProvider;

    public SsoUpgradeController(Controller controller, Optional<Activity> activityProvider) {
        customization = controller.getCustomization();
        configuration = controller.getConfiguration();
        uiController = controller.getSyncManager();
        resources = controller.getSourceManager();
        this.activityProvider = activityProvider;
    }

    /**
     * Appends two query parameters, encoded by HttpUrl, after any existing query: token "abc" with
     * expirationTime 120 and resourceName "t" adds t=abc&expirationtime=120.
     */
    private HttpUrl appendTokenParams(HttpUrl baseUrl, String token, long expirationTime, String resourceName) {
        return baseUrl.newBuilder()
                .addQueryParameter(resourceName, token)
                .addQueryParameter("expirationtime", String.valueOf(expirationTime))
                .build();
    }
    public class UpgradeLinkListener extends ValueHandler {
        /**
         * Stays -1 until handleCode runs. While it is -1, handleText only dismisses the dialog, so
         * the code must arrive before the text.
         */
        private int resultCode = -1;
        private long expirationTime = 0;

        @Override
        public void handleText(String token) {
            // The dialog is dismissed first, so every outcome, including unknown codes, clears it.
            dismissWaitDialog();

            if (resultCode != -1) {
                switch (resultCode) {
                    case 0:
                        // Success
                        String link = buildUpgradeUrl(token, expirationTime);

                        Log.verbose("AccountSettingsStorageController", () -> upgradeLinkLogMessage(link));

                        // Go to the selected url using app
                        Map<String, Object> data = new HashMap<>();
                        // The web view screen receives the built link and the customization's
                        // callback value under these keys. With an activity it opens on that
                        // activity, otherwise through showScreenWithData.
                        data.put("PARAM_URL", link);
                        data.put("PARAM_CALLBACK", customization.getExternalUpgradeWithSsoIntegrationCallback());

                        if (activityProvider.isPresent()) {
                            uiController.showScreenOnActivity(Controller.ScreenID.WEB_VIEW_SCREEN_ID, activityProvider.get(), data);
                        } else {
                            uiController.showScreenWithData(Controller.ScreenID.WEB_VIEW_SCREEN_ID, data);
                        }
                        break;
                    case 1:
                        // Error occurred
                        uiController.postToast(resources.getString("sso_integration_message_error"));
                        break;
                    default:
                        // Nothing to do
                        break;
                }
            }
        }

        @Override
        public void handleCode(int code) {
            resultCode = code;
        }

        @Override
        public void handleTimestamp(long timestamp) {
            expirationTime = timestamp;
        }

        private static String upgradeLinkLogMessage(String link) {
            return "upgradeLink: " + link;
        }
    }
    public void startUpgrade() {
        showWaitDialog();

        // A new listener per call keeps the result code and expiration time of earlier runs from
        // carrying over.
        ValueHandler handler = new UpgradeLinkListener();

        new Thread(() -> launchUpgradeTask(handler)).start();
    }

    protected String buildUpgradeUrl(String token, long expirationTime) {
        String resourceName = customization.getExternalUpgradeWithSsoIntegrationParameterName();
        String baseUrl = customization.getWebUrl();

        try {
            // Any failure to parse or extend the base URL is logged and rethrown as an
            // IllegalArgumentException naming that URL.
            return appendTokenParams(HttpUrl.get(baseUrl), token, expirationTime, resourceName).toString();
        } catch (Exception e) {
            Log.error("AccountSettingsStorageController", () -> upgradeUrlMalformedMessage(baseUrl), e);
            throw new IllegalArgumentException("External Upgrade Url is malformed " + baseUrl, e);
        }
    }
    private void showWaitDialog() {
        if (activityProvider.isPresent()) {
            progressDialogId = uiController.showProgressScreen(activityProvider.get(), resources.getString("sso_integration_message_wait"));
        }
    }

    private void dismissWaitDialog() {
        if (activityProvider.isPresent() && progressDialogId != -1) {
            uiController.closeDialog(activityProvider.get(), progressDialogId);
        }
    }

    private void launchUpgradeTask(ValueHandler handler) {
        GetSsoidTask upgradeTask = new GetSsoidTask(handler, configuration);
        upgradeTask.fetchSsoid();
    }

    private static String upgradeUrlMalformedMessage(String baseUrl) {
        return "External Upgrade Url is malformed " + baseUrl;
    }
}
