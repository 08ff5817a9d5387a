package com.facebook.appevents;

/**
 * Stand-in for the Facebook SDK's app events logger: it keeps the push registration id locally
 * and sends nothing anywhere.
 */
public final class AppEventsLogger {

    private static volatile String pushNotificationsRegistrationId;

    private AppEventsLogger() {
    }

    public static void setPushNotificationsRegistrationId(String registrationId) {
        pushNotificationsRegistrationId = registrationId;
    }
}
