package com.gallavio.android.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A download that failed while the server was down shows "Download failed" with a Retry action; the
 * action's broadcast reaches DownloadTransferViewIntentReceiver and, with the server back, the
 * download runs again and the picture's bytes land in a file on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTransferViewIntentReceiverTest {

    @Test
    public void retryOnTheFailedDownloadNotificationDownloadsAgain() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            Long id = failedDownload(app, notifications, "beach.jpg");
            Notification failed = notifications.getNotification(DOWNLOAD_NOTIFICATION);
            assertEquals("Retry", String.valueOf(failed.actions[0].title));

            app.server.start(); // back
            failed.actions[0].actionIntent.send();

            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            SignedInApp.await(() -> localFile(gallery, id).isFile(), "the retried download");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(localFile(gallery, id).toPath()));
        }
    }

    private static File localFile(RefreshablePlugin gallery, Long id) {
        StorageRecord item = MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable());
        return new File(String.valueOf(MediaMetadataUtils.getItemLocalPath(item)));
    }

    private static final int DOWNLOAD_NOTIFICATION = 4587775;

    /** Saves a cloud picture to the device with the server down; returns its local id once the download failed. */
    private static Long failedDownload(SignedInApp app, ShadowNotificationManager notifications, String name) throws Exception {
        String guid = app.upload("picture", name, "image/jpeg", new byte[] {1, 2, 3});
        ServiceLocator.getMediaController().onItemSelected(2048);
        SignedInApp.awaitWork("SingleRefreshWork");
        RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
        Long id = MediaMetadataUtils.findIdByGuid(guid, gallery.getActiveTable());
        app.server.stop(); // an outage
        new SaveItemsHandler(gallery, app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);
        SignedInApp.awaitWork(DownloadWorker.class.getName());
        SignedInApp.await(() -> notifications.getNotification(DOWNLOAD_NOTIFICATION) != null
                && "Download failed".equals(String.valueOf(shadowOf(notifications.getNotification(DOWNLOAD_NOTIFICATION)).getContentTitle())),
                "the failed download notification");
        return id;
    }
}
