package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.TransferViewIntent;

import java.io.Serializable;

import app.notification.TransferNotificationManager;

/**
 * This intent receiver is triggered by the internal notification system and
 * it is necessary to be able to handle the user interaction with the notification area.
 */
public class DownloadTransferViewIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the view extra are ignored, as are intents whose extra is not a
        // TransferViewIntent.
        if(intent != null && intent.hasExtra("EXTRA_VIEW_INTENT")) {
            Serializable viewIntent = intent.getSerializableExtra("EXTRA_VIEW_INTENT");
            if(viewIntent instanceof TransferViewIntent) {
                    // The result is discarded. Initialization must happen before
                    // Controller.getInstance() is read on the next line.
                    AppInitializer.getInstance();
                    TransferNotificationManager
                        .getInstance(context, Controller.getInstance().getConfiguration(), Controller.getInstance().getSyncManager())
                        .emitIntent((TransferViewIntent) viewIntent);
            }
        }
    }
}
