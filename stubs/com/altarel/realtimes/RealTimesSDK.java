/*
 * Stand-in for the RealTimes SDK's entry point (the SDK can't be had). The licence check stays in
 * force: validateKey fails until initialize has been given a key, and this stand-in holds none.
 */
package com.altarel.realtimes;

import android.app.Application;
import android.content.Context;

import com.altarel.IMP.ui.application.AppState;

import com.altarel.realtimes.sdksupport.RtLog;

public final class RealTimesSDK {
    private static RtLog log;
    private static String key;

    private RealTimesSDK() {
    }

    public static void initLog(RtLog rtLog) {
        log = rtLog;
    }

    public static void initialize(Context context, String sdkKey) {
        // The SDK's classes reach the application through AppState (FaceScorer, the editors).
        AppState.getInstance().setApplication((Application) context.getApplicationContext());
        key = sdkKey;
    }

    public static void validateKey() throws InvalidSDKKeyException {
        if (key == null || key.isEmpty()) {
            throw new InvalidSDKKeyException("RealTimes SDK key missing");
        }
    }

    /** True once initialize has been given a key (the editors refuse to open before). */
    public static boolean isInitialized() {
        return key != null && !key.isEmpty();
    }

    /** Whether the key is valid for a restored editor; the state bundle holds nothing of it. */
    public static boolean isValid(android.os.Bundle savedInstanceState) {
        return isInitialized();
    }

    /** Checked when an editor saves its state; a missing key is only logged there. */
    public static void validateKey(android.os.Bundle outState) {
        try {
            validateKey();
        } catch (InvalidSDKKeyException e) {
            if (log != null) {
                log.e("RealTimesSDK", e.getMessage());
            }
        }
    }
}
