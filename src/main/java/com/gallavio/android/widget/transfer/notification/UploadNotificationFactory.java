package com.gallavio.android.widget.transfer.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import app.notification.UploadNotificationManager;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

/**
 * The upload service's notification: the upload notification manager's current one.
 */
public class UploadNotificationFactory {

    public static NotificationCompat.Builder create(Context context, Configuration configuration) {
        return new NotificationCompat.Builder(context, UploadNotificationManager.getInstance(context.getApplicationContext(),
                configuration, Controller.getInstance().getDisplayManager()).getCurrentNotification());
    }
}
