package com.gallavio.platform.timer;

import android.content.Intent;

import com.gallavio.util.Logger;

/**
 * Takes the timer intents TimerReceiver gets. Nothing in the app sets a timer action, so an intent
 * is only logged.
 */
public final class TimerDispatcher {

    private static final TimerDispatcher INSTANCE = new TimerDispatcher();

    private TimerDispatcher() {
    }

    public static TimerDispatcher getInstance() {
        return INSTANCE;
    }

    public void handleIntent(Intent intent) {
        if (Logger.isLoggable(1)) {
            Logger.info("TimerDispatcher", "No action for timer intent " + intent.getAction());
        }
    }
}
