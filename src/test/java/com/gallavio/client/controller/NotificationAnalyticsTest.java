/*
 * Drives the debug tool screen to post the collage notification, then checks through Robolectric's
 * notification manager shadow that it was posted with a delete intent and that a show event was
 * logged. Sending the delete intent does what the system does on a user dismissal, and after the
 * main looper drains, the last logged event must be the dismiss. The two static helpers are reused
 * by the other notification test in this package.
 */
package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.analytics.AnalyticsHolder;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.zefiro.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Notifications and their analytics: the debug tool's "Collage discovery notification" option makes
 * NotificationController post the collage notification; dismissing it broadcasts to the
 * NotificationAnalytics receiver, which records the dismiss event with the analytics monitors.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationAnalyticsTest {

    @Test
    public void collageNotificationIsShownAndItsShowAndDismissAreRecorded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user's usage-data choice (PowerSaverSetting), off by default.
        AnalyticsHolder.Companion.getPreferences().setEnabled(true);
        // setup() takes the activity through create, start and resume, so the options list is
        // filled before it is searched.
        AndroidDebugToolScreen screen = Robolectric.buildActivity(AndroidDebugToolScreen.class,
                new Intent(app, AndroidDebugToolScreen.class)).setup().get();
        ListView list = screen.findViewById(R.id.actdebugtool_list);
        // Looking the option up by its text rather than a fixed index keeps the click right if
        // debug options are added or reordered.
        int position = positionOf(list, "Collage discovery notification");
        // A null view is accepted: the click reaches the list's item-click listener with the
        // position as both position and id.
        list.performItemClick(null, position, position);
        // Drains work the click queued on the main thread, so the notification is posted before
        // the manager is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Null here means no notification was posted under id 21.
        Notification notification = Shadows.shadowOf(manager).getNotification(21);
        assertNotNull("collage notification posted", notification);
        assertNotNull(notification.deleteIntent);
        // The show event is logged when the notification is posted, before any user action.
        assertTrue(loggedEvents(app).contains("notification_collage_show"));

        // After sending, the looper must run again so the broadcast is handled before events are
        // read.
        notification.deleteIntent.send();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        List<String> events = loggedEvents(app);
        // Only the last event is checked, so events logged earlier in the run don't matter.
        assertEquals("notification_collage_dismiss", events.get(events.size() - 1));
    }

    static int positionOf(ListView list, String title) {
        // Linear scan of the adapter; with duplicate titles the first wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                return i;
            }
        }
        // Naming the missing option in the failure makes a renamed or removed debug entry easy to
        // spot.
        throw new AssertionError("no option " + title);
    }

    /** What the Firebase Analytics stand-in was given. */
    @SuppressWarnings("unchecked")
    static List<String> loggedEvents(Application app) throws Exception {
        // The field is private, so it is read by reflection; renaming it breaks both notification
        // tests.
        Field field = FirebaseAnalytics.class.getDeclaredField("loggedEvents");
        field.setAccessible(true);
        // Copies the list so events logged later don't change what the caller holds.
        return new ArrayList<>((List<String>) field.get(FirebaseAnalytics.getInstance(app)));
    }
}
