package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import app.analytics.AnalyticsHolder;

import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * A notification counts as shown only when the user can see it: one posted on a channel the user
 * turned off is posted, but no show event is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationShownRulesTest {

    @Test
    public void notificationOnAChannelTurnedOffIsNotCountedAsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsHolder.Companion.getPreferences().setEnabled(true);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The user turned the collage channel off; the app creates its channels only when missing.
        manager.createNotificationChannel(new NotificationChannel("collage_notification", "Collages",
                NotificationManager.IMPORTANCE_NONE));

        AndroidDebugToolScreen screen = Robolectric.buildActivity(AndroidDebugToolScreen.class,
                new Intent(app, AndroidDebugToolScreen.class)).setup().get();
        ListView list = screen.findViewById(R.id.actdebugtool_list);
        int shownBefore = java.util.Collections.frequency(NotificationAnalyticsTest.loggedEvents(app), "notification_collage_show");
        int position = NotificationAnalyticsTest.positionOf(list, "Collage discovery notification");
        list.performItemClick(null, position, position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(Shadows.shadowOf(manager).getNotification(21));
        assertEquals(shownBefore, java.util.Collections.frequency(NotificationAnalyticsTest.loggedEvents(app), "notification_collage_show"));
    }
}
