/*
 * Answers whether a server capability feature is supported by asking a ServerCaps object; any
 * exception from that check is logged and becomes false. The deprecated static form builds a new
 * checker from the Controller singleton on every call.
 */
package com.gallavio.client.controller;

import com.gallavio.util.LogUtils;

public class FeatureEnabledChecker {

    private static String tag = "FeaturesHelper";
    private final ServerCaps serverCaps;

    public FeatureEnabledChecker(ServerCaps serverCaps) {
        this.serverCaps = serverCaps;
    }

    @Deprecated
    public static boolean isFeatureEnabled(ServerCaps.Feature feature) {
        return new FeatureEnabledChecker(ServerCaps.fromController(Controller.getInstance()))
                .checkFeature(feature);
    }

    public boolean checkFeature(ServerCaps.Feature feature) {
        try {
            return serverCaps.isSupported(feature);
        } catch (Exception e) {
            LogUtils.errorLazy(tag, FeatureEnabledChecker::getErrorMessage, e);
            return false;
        }
    }

    private static String getErrorMessage() {
        return "Error getting if a feature is enabled. Returning false";
    }
}
