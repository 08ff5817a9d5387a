/*
 * Gives dialog-showing subclasses a screen navigator and the controller's message lookup, and
 * shows error alerts with an empty title, the given text and a localized OK button.
 */
package com.gallavio.client.controller;

import app.platform.ServiceLocator;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;

import messages.MessageLookup;

/**
 * A controller suitable for showing dialogs.
 */
public class DialogController {

    protected ScreenNavigator ui;

    protected MessageLookup strings;
    
    public DialogController(ScreenNavigator ui, Controller controller) {
        this.ui = ui;
        this.strings = controller.getSourceManager();
        controller.getConnector();
    }

    public void showErrorDialog(ScreenView parent, String error) {
        ServiceLocator.getDialogManager().showAlert(parent, "",
                error, strings.getString("dialog_ok"),
                DialogController::doNothing);
    }

    /**
     * The OK callback has nothing to do, because the alert closes on its own.
     */
    private static void doNothing() {
    }
}
