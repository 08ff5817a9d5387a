/*
 * Opens the restore screen with a two-app snapshot in its extras and waits for the list adapter to
 * be set. It then lays the list out so its rows exist as child views, checks which app sits in the
 * first app row, taps that row and checks the intent started for it. The adapter may not be there
 * when the screen opens, so the test runs the main looper itself rather than asserting right away.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.controller.AppListSnapshot;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.util.smsbackup.AppEntry;
import com.gallavio.zefiro.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The apps of a backed-up list are shown; tapping one opens it in the store to install it again. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppListRestoreScreenTest {

    @Test
    public void listsTheBackedUpAppsAndOpensTheTappedOneInTheStore() throws Exception {
        Bundle extras = new Bundle();
        // As AndroidAppListBackupScreen opens it with the backup the user picked.
        extras.putSerializable("PARAM_RESTORE_APPLICATIONS", new AppListSnapshot(Arrays.asList(
                new AppEntry("org.example.notes", "Notes"), new AppEntry("org.example.maps", "Maps"))));
        AndroidAppListRestoreScreen screen = ScreenRoute.<AndroidAppListRestoreScreen>open(
                Controller.ScreenID.APP_LIST_RESTORE_SCREEN, extras).get();
        ListView list = screen.findViewById(R.id.applist_listview);
        // Polls for at most PATIENCE_MS. Each pass runs the queued main-thread work and sleeps 10
        // ms. If time runs out the adapter stays null, and the count check below fails with a
        // NullPointerException rather than an assertion.
        long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(3, list.getAdapter().getCount()); // the header row and the two apps, by name
        // Without a measure and layout pass a ListView has no child views, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // Position 1 holds Maps, not Notes, though Notes came first in the snapshot: after the
        // header at 0, M sorts before N.
        assertEquals("Maps", ((TextView) list.getChildAt(1).findViewById(R.id.applist_entry_title)).getText().toString());

        // Position and id 1 pick the Maps row, and the expected store URI below is built from its
        // package name.
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent store = ScreenRoute.awaitNextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=org.example.maps", store.getDataString());
    }
}
