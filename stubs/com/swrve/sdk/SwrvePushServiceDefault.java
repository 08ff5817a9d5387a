package com.swrve.sdk;

import android.content.Context;
import java.util.Map;

/**
 * Stand-in for the Swrve SDK's push handler: this build shows no Swrve pushes, so it handles
 * none and leaves every message to the app.
 */
public final class SwrvePushServiceDefault {

    private SwrvePushServiceDefault() {
    }

    public static boolean handle(Context context, Map<String, String> data) {
        return false;
    }
}
