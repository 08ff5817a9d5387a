package com.gallavio.util;

import android.app.Notification;

/**
 * Supplies the notification a foreground service shows, built at the moment it is asked for.
 */
public interface NotificationProvider {
    Notification get();
}
