/*
 * Stand-in for the RealTimes SDK's entry point (the SDK and its licence check can't be had). The
 * licence check stays in force and always refuses: no key is valid here.
 */
package com.altarel.realtimes;

import android.app.Application;
import android.content.Context;

import com.altarel.IMP.ui.application.AppState;

import com.altarel.realtimes.sdksupport.RtLog;

public final class RealTimesSDK {
    private static RtLog log;

    private RealTimesSDK() {
    }

    public static void initLog(RtLog rtLog) {
        log = rtLog;
    }

    public static void initialize(Context context, String sdkKey) {
        // The SDK's classes reach the application through AppState (FaceScorer, the editors).
        AppState.getInstance().setApplication((Application) context.getApplicationContext());
    }

    public static void validateKey() throws InvalidSDKKeyException {
        throw new InvalidSDKKeyException("RealTimes SDK key refused");
    }

    /** Whether a valid key was given (the editors refuse to open without): never here. */
    public static boolean isInitialized() {
        return false;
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
