/*
 * Publishes the device's notification permission state as analytics user properties. It sets one
 * app-wide property, "granted" or "denied". On Android P and later it also sets one property per
 * notification channel, named with the channel id. A channel counts as granted only when app-wide
 * notifications are on and the channel's importance is not NONE.
 */
package com.gallavio.android

import app.analytics.AnalyticsHolder
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

class NotificationStatusReporter {

    fun updateNotificationStatus(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            // notifications enabled
            AnalyticsHolder.monitor.setUserProperty("notification_main_status", "granted")
        } else {
            // notifications disabled
            AnalyticsHolder.monitor.setUserProperty("notification_main_status", "denied")
        }

        // Per-channel properties are written only from API 28 upward. Older devices report only
        // the app-wide status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val notificationChannels = notificationManager.getNotificationChannels()
            for (notificationChannel in notificationChannels) {
                // Example: a channel with id "news" and importance NONE sets
                // notification_channel_news to "denied", even while app-wide notifications are
                // enabled.
                if (notificationChannel.importance != NotificationManager.IMPORTANCE_NONE && NotificationManagerCompat.from(context)
                        .areNotificationsEnabled()
                ) {
                    // notifications are enabled
                    AnalyticsHolder.monitor.setUserProperty("notification_channel_" + notificationChannel.id, "granted")
                } else {
                    // notifications are not enabled
                    AnalyticsHolder.monitor.setUserProperty("notification_channel_" + notificationChannel.id, "denied")
                }
            }
        }
    }
}
