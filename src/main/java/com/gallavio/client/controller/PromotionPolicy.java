package com.gallavio.client.controller;

import app.platform.ServiceLocator;

import com.gallavio.client.configuration.Configuration;

/**
 * Decides whether the promotion is active: the device must be roaming on mobile and the
 * roaming saver status must be 2.
 */
public class PromotionPolicy {

    public static boolean isPromotionActive() {
        // Both values are read on every call, and nothing is cached.
        boolean promoEnabled = ServiceLocator.getFeatureFlags().isRoamingOnMobile();

        Controller controller = Controller.getInstance();
        Configuration configuration = controller.getConfiguration();
        int connectionStatus = configuration.getRoamingSaverStatus();

        return  promoEnabled && (
                connectionStatus == 2);
    }
}
