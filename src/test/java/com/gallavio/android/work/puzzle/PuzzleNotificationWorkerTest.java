package com.gallavio.android.work.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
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
 * The puzzle reminder the app schedules at start: run in the day-time hours (08:00-20:59 local
 * time, as AndroidCustomization.isWithinDayTime reads the clock), it posts the puzzle notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PuzzleNotificationWorkerTest {

    @Test
    public void atNoonThePuzzleNotificationIsPosted() throws Exception {
        // Local time is noon whatever the real time of day: the time zone is set to make it so.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Context context = ApplicationProvider.getApplicationContext();
            // AppInitializer scheduled it at start (it first runs at the configured hour, so it is
            // run here as WorkManager would run it then).
            List<WorkInfo> scheduled = EnqueuedWork.unique("PuzzleNotificationWorker");
            assertFalse(scheduled.isEmpty());
            PuzzleNotificationWorker worker = EnqueuedWork.worker(scheduled.get(0));

            assertEquals(ListenableWorker.Result.success(), worker.startWork().get());

            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            SignedInApp.await(() -> shadowOf(notifications).getNotification(20) != null, "the puzzle notification");
            Notification puzzle = shadowOf(notifications).getNotification(20);
            String shown = puzzle.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + puzzle.extras.getCharSequence(Notification.EXTRA_TEXT);
            assertTrue(shown, shown.contains(context.getString(com.gallavio.zefiro.R.string.puzzle_notification_message)));
        }
    }
}
