/*
 * Opens the service authenticator screen for one external service, passing the service name in a
 * data map and the screen view as the result callback.
 */
package com.gallavio.client.controller;

import app.screen.ScreenView;

import com.gallavio.util.LogUtils;

import services.ExternalService;

import java.util.HashMap;
import java.util.Map;

public class ServiceAuthenticatorLauncher {
    private ScreenView screenCallback;
    private ExternalService serviceInfo;
    private final Controller controller;

    public ServiceAuthenticatorLauncher(ScreenView screenCallback, ExternalService serviceInfo, Controller controller) {
        this.screenCallback = screenCallback;
        this.serviceInfo = serviceInfo;
        this.controller = controller;
    }

    public void showServiceAuthenticator() {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("SERVICE_NAME_PARAM", serviceInfo.getName());

            // Request code 1234 is passed together with the screen callback; any exception from
            // showing the screen is logged and not rethrown.
            controller.getSyncManager().showScreenForResult(
                    Controller.ScreenID.SERVICE_AUTHENTICATOR_SCREEN_ID, data,
                    1234, screenCallback);
        } catch (Exception e) {
            LogUtils.errorMessageWithCause("ServiceConnectController", "Failed to show service authenticator screen", e);
        }
    }
}
