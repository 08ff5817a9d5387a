package com.adjust.sdk;

/**
 * Stand-in for the Adjust attribution SDK: it records the configuration and whether the app is
 * in the foreground, and sends nothing anywhere.
 */
public final class Adjust {

    private static AdjustConfig config;
    private static boolean resumed;

    private Adjust() {
    }

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        resumed = true;
    }

    public static void onPause() {
        resumed = false;
    }

    public static boolean isEnabled() {
        return config != null;
    }
}
