/*
 * Starts app initialization on a new thread whenever this broadcast arrives, so onReceive returns
 * without waiting for it.
 */
package com.gallavio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StartupIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Thread(() -> initializeApp(context)).start();
    }

    private static void initializeApp(Context context) {
        AppInitializer.getInstanceCompat(context);
    }
}
