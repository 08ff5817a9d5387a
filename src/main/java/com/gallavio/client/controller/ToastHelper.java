package com.gallavio.client.controller;

/**
 * Helper class to show toast messages
 */
public class ToastHelper {
    /**
     * Shows a toast message
     * @param message the message to display
     */
    public static void showToast(String message) {
        Controller.getInstance().getSyncManager().postToast(message);
    }

    /**
     * Shows a toast message from a localized message key
     * @param key the key of the localized message
     */
    public static void showLocalizedToast(String key) {
        // The key is resolved by the controller's source manager, then shown through the sync
        // manager like any other toast.
        showToast(Controller.getInstance().getSourceManager().getString(key));
    }

    /**
     * Shows a toast message from a formatted localized message key
     * @param key the key of the localized message
     * @param arg the argument for formatting the message
     */
    public static void showFormattedToast(String key, int arg) {
        // The message is formatted with a single int argument before display.
        showToast(Controller.getInstance().getSourceManager().getIndexedMessage(key, arg));
    }
}
