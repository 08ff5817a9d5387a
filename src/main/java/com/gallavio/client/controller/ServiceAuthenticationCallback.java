/*
 * Connects an external-service authentication dialog to a refresh of the services store. The
 * positive button starts an async refresh with this object as the callback, and onStart shows a
 * please-wait dialog. onResult closes that dialog, toasts a failure naming the service, and passes
 * the outcome to the dialog view. The negative button reports failure directly, without a refresh.
 */
package com.gallavio.client.controller;

import app.screen.DialogView;
import app.screen.ScreenNavigator;

import com.gallavio.client.services.ExternalServicesStore;
import com.gallavio.util.StringUtils;

import messages.MessageLookup;

import services.ExternalService;

public class ServiceAuthenticationCallback implements ExternalServicesStore.Callback, DialogView.DialogCallback {
    /**
     * Static, so the id of the most recently shown wait dialog is shared by all instances; -1
     * means no dialog has been shown yet.
     */
    private static int waitDialogId = -1;

    private final DialogView serviceSession;
    private final ExternalService serviceInfo;
    private final ExternalServicesStore services;
    private final ScreenNavigator navigator;
    private final MessageLookup stringProvider;

    public ServiceAuthenticationCallback(DialogView serviceSession, ExternalService serviceInfo,
                                         ExternalServicesStore services, ScreenNavigator navigator, MessageLookup stringProvider) {
        this.serviceSession = serviceSession;
        this.serviceInfo = serviceInfo;
        this.services = services;
        this.navigator = navigator;
        this.stringProvider = stringProvider;
    }

    private void dismissWaitDialog() {
        if (waitDialogId != -1) {
            navigator.closeProgressDialog(serviceSession, waitDialogId);
        }
    }

    private void showAuthFailedMessage() {
        String template = stringProvider.getString("service_authentication_failed");
        // Puts the service display name in place of the ${SERVICE_NAME} placeholder in the
        // localized template.
        String title = StringUtils.replaceAll(template, "${SERVICE_NAME}", serviceInfo.getDisplayName());
        navigator.showToast(serviceSession, title);
    }

    private void showWaitDialog() {
        String msg = stringProvider.getString("message_please_wait");
        waitDialogId = navigator.showProgressDialog(serviceSession, msg);
    }

    @Override
    public void onResult(boolean isSuccess) {
        dismissWaitDialog();
        if (!isSuccess) {
            showAuthFailedMessage();
        }

        // Called on success as well as failure, so the dialog view decides from the flag whether
        // to finish.
        serviceSession.finishIfSuccessful(isSuccess);
    }

    @Override
    public void onPositive() {
        services.refreshAsync(this);
    }

    @Override
    public void onNegative() {
        showAuthFailedMessage();
        serviceSession.finishIfSuccessful(false);
    }

    @Override
    public void onStart() {
        showWaitDialog();
    }
}
