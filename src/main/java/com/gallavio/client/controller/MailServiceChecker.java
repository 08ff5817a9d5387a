package com.gallavio.client.controller;

import com.gallavio.client.services.ExternalServicesStore;

/**
 * Static utility class for checking Mail service availability.
 */
public class MailServiceChecker {

    /**
     * Checks if the Mail service should be available.
     * 
     * @param invisibleFolder The current invisible folder value
     * @param services The external services store
     * @param isAnonymousDevice Whether the device is anonymous
     * @return true if Mail service should be available
     */
    public static boolean isMailAvailable(int invisibleFolder, ExternalServicesStore services, boolean isAnonymousDevice) {
        // The value 512 hides mail without reading services at all. Otherwise a "mail" service
        // must exist and the device must not be anonymous.
        boolean isServiceUpHidden = invisibleFolder == 512;
        return !isServiceUpHidden && services.getService("mail") != null && !isAnonymousDevice;
    }
}
