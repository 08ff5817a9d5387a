package com.facebook;

/**
 * Stand-in for the Facebook SDK's entry point (an outside sign-in and analytics service): this
 * build never initializes the SDK, so it reports itself as not initialized.
 */
public final class FacebookSdk {

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
