package com.gallavio.android.work.jalrinix;

import static org.junit.Assert.assertTrue;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.SignedInApp;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The remote feature-hint check that AppInitializer schedules at start runs through WorkManager and
 * records when it ran (no hint is fetched: the build's remote_feature_hint_url is empty).
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteJalriNixCheckWorkerTest {

    @Test
    public void theCheckScheduledAtStartRunsAndRecordsItsTime() throws Exception {
        // The check runs only in the customization's day-time hours (8 to 20): make it noon here.
        int offset = 12 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        long before = System.currentTimeMillis();
        SignedInApp.startWorkManager();
        SignedInApp.startServer();

        SignedInApp.await(() -> lastCheck() != null, "the remote hint check");

        assertTrue(lastCheck().getMillis() >= before);
    }

    private static DateTime lastCheck() {
        return Controller.getInstance().getNotifier().getOptional("RemoteJalriNixCheckWorker", DateTime.class).orElse(null);
    }
}
