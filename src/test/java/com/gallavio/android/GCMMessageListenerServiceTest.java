/*
 * A single test creates the listener service through Robolectric and hands it a message carrying a
 * campaign data entry and a notification part. It then reads back what the notification manager's
 * shadow recorded.
 */
package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A push message with a notification part is shown as a native notification that opens the home
 * screen with the message's data.
 */
@RunWith(RobolectricTestRunner.class)
public class GCMMessageListenerServiceTest {

    @Test
    public void notificationMessageIsShown() {
        Map<String, String> data = new HashMap<>();
        data.put("campaign", "spring");
        GCMMessageListenerService service = Robolectric.buildService(GCMMessageListenerService.class).create().get();
        // The posted notification is checked against this data map and the notification's title
        // and body.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("New photos", "Ten new photos")));

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The notification is looked up under id 0, so the test expects the service to post it
        // with that id.
        Notification shown = Shadows.shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        assertEquals("New photos", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ten new photos", shown.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the notification's content intent must target the home screen
        // and carry the campaign extra taken from the message's data.
        android.content.Intent opens = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.gallavio.android.activities.AndroidHomeScreen", opens.getComponent().getClassName());
        assertEquals("spring", opens.getStringExtra("campaign"));
    }
}
