package com.gallavio.android.work.devicestorage;

import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;

import androidx.work.WorkManager;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.nio.file.Files;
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
 * Device storage check on a full device whose only photo the cloud already held (another device
 * backed it up: same name and size): once the gallery's refresh pairs the two, the photo counts as
 * space to free, with nothing sent again (the user has not accepted the terms yet, so the app
 * uploads nothing), and the daily DeviceStorageWorker posts the "free up space" notification (14).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class DeviceStorageWorkerTwinTest {

    @Test
    public void aDevicePhotoTheCloudAlreadyHeldRaisesTheFreeUpSpaceNotice() throws Exception {
        SignedInApp.startWorkManager();
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        try (SignedInApp app = SignedInApp.signIn("dana")) {
            StandardBackup.chosen(); // the user has chosen to back up the device
            app.controller().getConfiguration().setLastFreeUpSpaceNotificationTime(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
            byte[] content = new byte[200];
            String cloudId = app.upload("picture", "photo.jpg", "image/jpeg", content);
            File file = new File(context.getFilesDir(), "photo.jpg");
            Files.write(file.toPath(), content);
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", 1_600_000_000_000L);
            new MediaSyncRunner(context).run();
            int refreshes = WorkManager.getInstance(context).getWorkInfosByTag("SingleRefreshWork").get().size();
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork", refreshes + 1);
            SignedInApp.await(() -> {
                StorageRecord twin = MediaMetadataUtils.findItemByName("photo.jpg", CloudPictures.gallery(app).getActiveTable());
                return twin != null && cloudId.equals(twin.getString(twin.getColumnIndex("guid")));
            }, "the device's photo paired with the cloud's");
            ShadowStatFs.registerStats(context.getFilesDir(), 100, 10, 10); // 40 KB free

            long started = System.currentTimeMillis();
            DeviceStorageWorkerTest.runEnqueued(WorkManager.getInstance(context).getWorkInfosByTag("DeviceStorageWorker").get().get(0));
            SignedInApp.await(() -> app.controller().getConfiguration().getLastFreeUpSpaceNotificationTime() >= started, "storage check");

            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertNotNull(Shadows.shadowOf(notifications).getNotification(14));
        }
    }
}
