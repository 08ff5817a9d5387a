/*
 * Supplies a Notification built from a given Context.
 */
package app.sync.config;

import android.app.Notification;
import android.content.Context;

public interface NotificationFactory {
    Notification createNotification(Context context);
}
