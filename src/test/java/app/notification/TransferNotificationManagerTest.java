/*
 * Drives downloads through WorkManager and follows the download notification in the shadow
 * NotificationManager. After the first download the notification must be gone. Once the storage
 * stats are removed, a second download must bring it back titled "Not enough space". The order
 * matters: the stats are in place for the first save and removed only before the second.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The download notification follows the transfer states: it goes away when the queue is done (the
 * idle state renders no notification) and comes back, worded, when a later download finds the
 * device full.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferNotificationManagerTest {

    @Test
    public void theNotificationGoesWhenDoneAndComesBackWhenTheDeviceIsFull() throws Exception {
        // Gives "/" 100,000 blocks with 90,000 free and 90,000 available, so the first download
        // has room.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            CloudPictures.save(app, CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3}));
            // Waits for DownloadWorker to run, then for the notification to be removed once
            // nothing is left to download.
            SignedInApp.awaitWork(DownloadWorker.class.getName());
            SignedInApp.await(() -> notifications.getNotification(CloudPictures.DOWNLOAD_NOTIFICATION) == null, "the notification to go");

            // With no stats registered for "/", the next download finds no space, which leads to
            // the storage-full notification.
            ShadowStatFs.unregisterStats("/");
            CloudPictures.save(app, CloudPictures.listed(app, "hill.jpg", new byte[] {1, 2, 3}));

            // Waiting only for a notification could catch an earlier rendering, so this also waits
            // for a delete intent before the title is read.
            SignedInApp.await(() -> notifications.getNotification(CloudPictures.DOWNLOAD_NOTIFICATION) != null
                    && notifications.getNotification(CloudPictures.DOWNLOAD_NOTIFICATION).deleteIntent != null, "need storage notification");
            Notification shown = notifications.getNotification(CloudPictures.DOWNLOAD_NOTIFICATION);
            assertEquals("Not enough space", shadowOf(shown).getContentTitle().toString());
        }
    }
}
