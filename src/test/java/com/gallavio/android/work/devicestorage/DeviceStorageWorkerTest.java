package com.gallavio.android.work.devicestorage;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;


import mediasync.MediaSyncRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Device storage check: the device is low on space and holds a photo the app has backed up to
 * the cloud, so it counts as space to free; the daily DeviceStorageWorker the app schedules at
 * start finds it and posts the "free up space" notification (14), recording when it did. The
 * periodic work ran once when the app started (before the photo was there) and runs again a day
 * later, so the test builds the enqueued work's worker as WorkManager does and runs it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class DeviceStorageWorkerTest {

    @Test
    public void aBackedUpDevicePhotoOnAFullDeviceRaisesTheFreeUpSpaceNotice() throws Exception {
        SignedInApp.startWorkManager();
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        try (SignedInApp app = SignedInApp.signIn("dana")) {
            // The user signed in 4 days ago (the app waits 3 days before its first notice), has
            // accepted the terms, given an email and chosen to back up the device, so the app
            // backs up the device's photos.
            app.controller().getConfiguration().setLastFreeUpSpaceNotificationTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            StandardBackup.chosen();
            // A photo on the device, which the app backs up to the cloud.
            File file = new File(context.getFilesDir(), "photo.jpg");
            Files.write(file.toPath(), new byte[200]);
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", 1_600_000_000_000L);
            new MediaSyncRunner(context).run();
            Table gallery = app.controller().getConnector().getSourceById(2048).getActiveTable();
            SignedInApp.await(() -> {
                StorageRecord item = MediaMetadataUtils.findItemByName("photo.jpg", gallery);
                return item != null && item.getLong(item.getColumnIndex("upload_content_status")) == 2L;
            }, "the photo backed up");
            ShadowStatFs.registerStats(context.getFilesDir(), 100, 10, 10); // 40 KB free

            long started = System.currentTimeMillis();
            runEnqueued(WorkManager.getInstance(context).getWorkInfosByTag("DeviceStorageWorker").get().get(0));
            SignedInApp.await(() -> app.controller().getConfiguration().getLastFreeUpSpaceNotificationTime() >= started, "storage check");

            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(Shadows.shadowOf(notifications).getNotification(14));
        }
    }

    /** Builds the enqueued work's worker through WorkManager's factory with its input, and runs it. */
    static void runEnqueued(WorkInfo work) throws Exception {
        WorkManagerImpl workManager = (WorkManagerImpl) WorkManager.getInstance(RuntimeEnvironment.getApplication());
        WorkSpec spec = Executors.newSingleThreadExecutor()
                .submit(() -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
        WorkerParameters parameters = new WorkerParameters(work.getId(), spec.input, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(),
                workManager.getWorkTaskExecutor(), workManager.getConfiguration().getWorkerFactory(), null, null);
        DeviceStorageWorker worker = (DeviceStorageWorker) workManager.getConfiguration().getWorkerFactory()
                .createWorkerWithDefaultFallback(RuntimeEnvironment.getApplication(), spec.workerClassName, parameters);
        worker.doWork();
    }
}
