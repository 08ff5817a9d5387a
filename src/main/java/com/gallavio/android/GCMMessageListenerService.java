/*
 * Receives Firebase push messages and routes each one down one of three paths. Swrve handles the
 * message when it is configured and accepts it. A message with a notification body is posted as a
 * local notification that opens AndroidHomeScreen, and anything else goes to GcmController as a
 * data message. New tokens are forwarded to Swrve when it is configured.
 */
package com.gallavio.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.gallavio.android.activities.AndroidHomeScreen;
import com.gallavio.client.controller.GcmController;
import com.gallavio.domain.service.notification.ChannelIdProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtils;
import com.gallavio.zefiro.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.swrve.sdk.SwrvePushServiceDefault;
import com.swrve.sdk.SwrveSDK;

import java.util.Map;

public class GCMMessageListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Called only to make sure the app is initialized before the message is handled; the
        // return value is not used.
        AppInitializer.getInstance();
        Log.debug("GCMMessageListenerService", () -> receivedMessage());
        // Swrve is asked first; messages that SwrvePushServiceDefault.handle does not take (it
        // returns false) fall through to the checks below.
        if (isSwrveEnabled() && SwrvePushServiceDefault.handle(this, data)) {
            Log.info("GCMMessageListenerService", () -> swrveHandledMessage());
        } else if (message.getNotification() != null && message.getNotification().getBody() != null) {
            Log.info("GCMMessageListenerService", () -> nativeNotificationMessage());
            showNotification(message);
        } else {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            handleDataMessage(data);
        }
    }

    private void handleDataMessage(Map<String, String> data) {
        // Data messages with a missing or empty "type" are dropped without logging.
        if (StringUtils.isNullOrEmpty(data.get("type"))) {
            return;
        }
        GcmController.handlePushMessage(data);
    }

    private void showNotification(RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        Intent intent = new Intent(this, AndroidHomeScreen.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The message data becomes the activity's extras, replacing any the intent already had.
        intent.replaceExtras(bundle);
        // From API level S a PendingIntent must state whether it is mutable, so FLAG_MUTABLE is
        // added there; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent goToNotificationDetailInApp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
            PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE) :
            PendingIntent.getActivity(this,0, intent, PendingIntent.FLAG_ONE_SHOT);

        String channel = ChannelIdProvider
                .create(this, new AndroidLocalization(this))
                .getChannelId(ChannelIdProvider.Channel.FIREBASE_NOTIFICATION_CHANNEL);
        NotificationCompat.Builder not =
                new NotificationCompat.Builder(this, channel)
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setAutoCancel(true)
                        .setContentIntent(goToNotificationDetailInApp);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so a new one replaces one that is still showing.
        notificationManager.notify(0, not.build());
    }

    @Override
    public void onNewToken(String token) {
        // The superclass runs first; the token then goes to Swrve only when a Swrve app id is
        // configured.
        super.onNewToken(token);
        if (isSwrveEnabled()) {
            // pass the FCM token to swrve
            SwrveSDK.setRegistrationId(token);
        }

    }

    private boolean isSwrveEnabled() {
        // Reads the customization again on every call and checks only whether a Swrve app id
        // exists.
        return new AndroidCustomization(getApplicationContext()).hasSwrveAppId();
    }

    private static String receivedMessage() {
        return "FCM Push notification received";
    }

    private static String swrveHandledMessage() {
        return "Received remote notification. Handling it as swrve.";
    }

    private static String nativeNotificationMessage() {
        return "Received remote notification with body: showing it as native notification";
    }
}
