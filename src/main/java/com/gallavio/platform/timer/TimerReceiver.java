/*
 * Hands every broadcast it receives to the shared TimerDispatcher, which decides what the intent
 * triggers.
 */
package com.gallavio.platform.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.util.Logger;

public class TimerReceiver extends BroadcastReceiver {
    /**
     * Android needs a public no-argument constructor to create the receiver.
     */
    public TimerReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Logger.isLoggable(1)) {
            Logger.info("TimerReceiver", "Intent Received - Run corresponding action");
        }
        TimerDispatcher.getInstance().handleIntent(intent);
    }
}
