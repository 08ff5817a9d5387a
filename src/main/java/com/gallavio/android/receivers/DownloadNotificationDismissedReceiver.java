package com.gallavio.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gallavio.android.AppInitializer;
import com.gallavio.dal.DismissalTimestamp;
import com.gallavio.dal.DownloadDismissalTimestamp;

import app.store.Store;

/**
 * Receiver for dismissals of the notification area for download
 *
 */
public class DownloadNotificationDismissedReceiver extends BroadcastReceiver {

    /**
     * Check if a notification is recently dismissed to avoid duplicate
     * notification on fast repeated updates
     *
     * @return the boolean to see if was recently dismissed
     */
    public static boolean isNotificationActive() {
        // True when a dismissal was recorded recently, despite the method name. Callers use it to
        // skip re-posting during fast repeated updates.
        return getStore().isRecentlyDismissed();
    }

    /**
     * A new wrapper is built on each call. The dismissal time lives in the notifier store, so
     * wrappers do not need to be kept.
     */
    private static DismissalTimestamp getStore() {
        return DownloadDismissalTimestamp.create(getClient());
    }

    /**
     * Clear any previous notification time reference
     */
    public static void clearNotification() {
        getStore().reset();
    }

    /**
     * Record the time of a notification dismiss
     */
    public static void markDismissed() {
        getStore().markDismissed();
    }

    private static Store getClient() {
        // Goes through AppInitializer so the controller exists even when the process was started
        // only for this broadcast.
        return AppInitializer.getInstance().getController().getNotifier();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null intent counts as a dismissal. The action and extras are not inspected.
        if (intent != null) {
            markDismissed();
        }
    }
}
