/*
 * Reacts to a new Firebase token by making sure the app is initialized and registering for push
 * again. If the Facebook SDK is already up, it also passes the current token to Facebook app
 * events.
 */
package com.gallavio.android;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.gallavio.client.controller.GcmController;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

public class GCMInstanceIdListenerService extends FirebaseMessagingService {

    private void logPushTokenEvent() {
        // Fetches the token again asynchronously instead of using the one passed to onNewToken;
        // AppEventsLogger gets it only on success.
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnSuccessListener(AppEventsLogger::setPushNotificationsRegistrationId);
    }

    @Override
    public void onNewToken(String refreshedToken) {
        AppInitializer.getInstanceCompat(getApplicationContext());
        GcmController.registerForPush();
        if (FacebookSdk.isInitialized()) {
            logPushTokenEvent();
        }
    }
}
