/*
 * Registers Android notification channels on first use and returns them or their ids. The Channel
 * enum fixes each channel's id and importance, and the channel name comes from MessageLookup.
 * Below API 26 (Android O) channels do not exist, so both public methods return null there.
 */
package com.gallavio.domain.service.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import messages.MessageLookup;

/**
 * Stores the application context rather than the one passed in, because create swaps it before
 * construction.
 */
public class ChannelIdProvider {
    private final Context context;
    private final MessageLookup localizer;

    private ChannelIdProvider(Context context, MessageLookup localizer) {
        this.context = context;
        this.localizer = localizer;
    }

    public static ChannelIdProvider create(Context context, MessageLookup localizer) {
        return new ChannelIdProvider(context.getApplicationContext(), localizer);
    }

    private NotificationManager getNotificationManager() {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public NotificationChannel getOrCreateChannel(Channel channel) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        NotificationManager notificationManager = getNotificationManager();

        // Creates the channel only if the system has none with this id; creating an existing
        // channel again is avoided, so its settings stay as they are.
        if (null == notificationManager.getNotificationChannel(channel.channelId)) {
            // The visible name is a localized message looked up by the channel id.
            String channelName = localizer.getTitleMessage("notification_channel_description", channel.channelId);

            notificationManager.createNotificationChannel(
                    new NotificationChannel(channel.channelId, channelName, channel.importance)
            );
        }

        // Reads the channel back from the system, so the caller gets the registered channel,
        // including one that was created earlier with other settings.
        return notificationManager.getNotificationChannel(channel.channelId);
    }

    /**
     * Returns null below API 26, or if the system has no channel to return; otherwise it returns
     * the channel's id.
     */
    public String getChannelId(Channel channel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        NotificationChannel notificationChannel = getOrCreateChannel(channel);

        return notificationChannel != null ? notificationChannel.getId() : null;
    }

    /**
     * Each constant pairs a system channel id with the importance used only when that channel is
     * first created.
     */
    public enum Channel {
        DEFAULT_NOTIFICATION_CHANNEL("defaultNotificationChannel", NotificationManager.IMPORTANCE_DEFAULT),
        CONTACTS_SYNC_NOTIFICATION_CHANNEL("contacts_sync_notification", NotificationManager.IMPORTANCE_LOW),
        MUSIC_PLAYER_NOTIFICATION_CHANNEL("music_player_notification", NotificationManager.IMPORTANCE_LOW),
        UPLOAD_TRANSFER_NOTIFICATION_CHANNEL("upload_transfer_notification", NotificationManager.IMPORTANCE_LOW),
        DOWNLOAD_TRANSFER_NOTIFICATION_CHANNEL("download_transfer_notification", NotificationManager.IMPORTANCE_LOW),
        SYNC_IN_PROGRESS_CHANNEL("sync_in_progress", NotificationManager.IMPORTANCE_LOW),
        FIREBASE_NOTIFICATION_CHANNEL("remote_notifications", NotificationManager.IMPORTANCE_DEFAULT),
        AUTO_IMPORT_TROUBLE_NOTIFICATION_CHANNEL("auto_import_trouble_notification", NotificationManager.IMPORTANCE_DEFAULT),
        ROAMING_SAVER_NOTIFICATION_CHANNEL("roaming_saver_notification", NotificationManager.IMPORTANCE_DEFAULT),
        NEW_PIC_OF_THE_DAY_NOTIFICATION_CHANNEL("new_pic_of_the_day_notification", NotificationManager.IMPORTANCE_DEFAULT),
        FEATURE_INVITATION_NOTIFICATION_CHANNEL("feature_invitation_notification", NotificationManager.IMPORTANCE_DEFAULT),
        NEW_CONTENT_SHARED_NOTIFICATION_CHANNEL("new_content_shared_notification", NotificationManager.IMPORTANCE_DEFAULT),
        STATUS_NOTIFICATIONS_NOTIFICATION_CHANNEL("status_notifications_notification", NotificationManager.IMPORTANCE_DEFAULT),
        HIGHLIGHTS_NOTIFICATION_CHANNEL("highlights_notifications", NotificationManager.IMPORTANCE_DEFAULT),
        PUZZLE_NOTIFICATION_CHANNEL("puzzle_notification", NotificationManager.IMPORTANCE_DEFAULT),
        COLLAGE_NOTIFICATION_CHANNEL("collage_notification", NotificationManager.IMPORTANCE_DEFAULT),
        BACKUP_MISSING_PERMISSION_NOTIFICATION_CHANNEL("backup_missing_permission_notification", NotificationManager.IMPORTANCE_DEFAULT),
        ;

        private final String channelId;
        private final int importance;

        Channel(String channelId, int importance) {
            this.channelId = channelId;
            this.importance = importance;
        }
    }
}
