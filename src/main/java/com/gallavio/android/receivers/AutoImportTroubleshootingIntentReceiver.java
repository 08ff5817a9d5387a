/*
 * Handles the broadcast by making sure the app singleton exists and then passing the intent to the
 * troubleshooting notifier's dismissal handling; a null intent is ignored.
 */
package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;

import app.troubleshooting.TroubleshootingNotifier;

/**
 * Forwards the received intents to the troubleshooting notifier
 */
public class AutoImportTroubleshootingIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent != null) {
            // The returned instance is discarded; the call only makes sure getInstance has run
            // before the notifier is used.
            AppInitializer.getInstance();
            TroubleshootingNotifier.getInstance().handleDismissIntent(intent);
        }
    }
}
