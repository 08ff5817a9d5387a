package com.gallavio.client.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import app.platform.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The space saver's summary (free-up button, free-up screen) with nothing worth freeing posts no
 * low-space notification: it clears the one it may have left (id 14).
 */
@RunWith(RobolectricTestRunner.class)
public class SpaceSaverNotificationTest {

    @Test
    public void summaryWithLittleToFreePostsNoLowSpaceNotification() {
        Context context = RuntimeEnvironment.getApplication();
        Controller.getInstance();

        ServiceLocator.getSpaceSaverController().collectSummary();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
