package com.gallavio.platform.timer;

import android.content.Intent;

import com.gallavio.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs the action registered for the action of a timer intent (TimerReceiver).
 */
public final class TimerDispatcher {

    private static final TimerDispatcher INSTANCE = new TimerDispatcher();

    private final Map<String, Runnable> actions = new HashMap<>();

    private TimerDispatcher() {
    }

    public static TimerDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void register(String intentAction, Runnable action) {
        actions.put(intentAction, action);
    }

    public void handleIntent(Intent intent) {
        Runnable action;
        synchronized (this) {
            action = actions.get(intent.getAction());
        }
        if (action != null) {
            action.run();
        } else if (Logger.isLoggable(1)) {
            Logger.info("TimerDispatcher", "No action for timer intent " + intent.getAction());
        }
    }
}
