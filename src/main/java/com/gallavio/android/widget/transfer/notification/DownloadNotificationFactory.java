package com.gallavio.android.widget.transfer.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.notification.TransferNotificationManager;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

/**
 * The download service's notification: the transfer notification manager's current one.
 */
public class DownloadNotificationFactory {

    public static NotificationCompat.Builder create(Context context, Configuration configuration) {
        return new NotificationCompat.Builder(context, TransferNotificationManager.getInstance(context.getApplicationContext(),
                configuration, Controller.getInstance().getDisplayManager()).getNotification());
    }
}
