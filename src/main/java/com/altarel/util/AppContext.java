package com.altarel.util;

import android.content.Context;

/**
 * Holds the application context for the story, collage and animation screens' singletons between
 * a screen's initialize and release.
 */
public final class AppContext {

    private static Context context;

    private AppContext() {
    }

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void release() {
        context = null;
    }
}
