package com.gallavio.android.work.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The picture of the day the app schedules at start (AppInitializer.startAlveLin): the server's
 * version pushes the picture of the day itself (POTD_PUSH_FROM_SERVER), so the worker's run posts
 * nothing and unschedules the daily work.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the worker asks the server version (POTD_PUSH_FROM_SERVER) the app reads at start
public class AlveLinWorkerTest {

    @Test
    public void aServerThatPushesThePictureOfTheDayUnschedulesTheDailyWork() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Context context = ApplicationProvider.getApplicationContext();
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // Scheduled at start to run a day later: run here as WorkManager would run it then. The
            // server's version pushes the picture of the day itself (POTD_PUSH_FROM_SERVER): the run
            // is done with nothing posted and the daily work is unscheduled.
            ListenableWorker none = EnqueuedWork.worker(EnqueuedWork.unique("AlveLinWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), none.startWork().get());
            assertNull(shadowOf(notifications).getNotification(18));
            assertTrue(EnqueuedWork.unique("AlveLinWorker").stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
        }
    }
}
