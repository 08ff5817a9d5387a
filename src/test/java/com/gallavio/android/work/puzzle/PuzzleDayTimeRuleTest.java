package com.gallavio.android.work.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.SignedInApp;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The puzzle reminder's day-time rule: the window ends at 20:59 local time, so a run at 21:xx
 * posts nothing and asks WorkManager to retry (about an hour later, by its linear backoff).
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleDayTimeRuleTest {

    @Test
    public void atNinePmNothingIsPostedAndTheWorkRetries() throws Exception {
        // Local time is 21:xx whatever the real time of day: the time zone is set to make it so.
        int offset = 21 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Context context = ApplicationProvider.getApplicationContext();
            // AppInitializer scheduled it at start (it first runs at the configured hour, so it is
            // run here as WorkManager would run it then).
            List<WorkInfo> scheduled = EnqueuedWork.unique("PuzzleNotificationWorker");
            assertFalse(scheduled.isEmpty());
            PuzzleNotificationWorker worker = EnqueuedWork.worker(scheduled.get(0));

            assertEquals(ListenableWorker.Result.retry(), worker.startWork().get());

            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(20));
        }
    }
}
