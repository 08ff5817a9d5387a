/*
 * Stand-in for Crashlytics' CommonUtils (Firebase Crashlytics is not served by Maven Central).
 * Only the emulator check that RootDetectionRepository calls: it tells an emulator from a device
 * by the build properties that emulator images set.
 */
package com.google.firebase.crashlytics.internal.common;

import android.content.Context;
import android.os.Build;

public class CommonUtils {

    public static boolean isEmulator(Context context) {
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String product = String.valueOf(Build.PRODUCT);
        String hardware = String.valueOf(Build.HARDWARE);
        return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
                || product.contains("sdk") || hardware.contains("goldfish") || hardware.contains("ranchu");
    }
}
