package com.gallavio.android.receivers;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;
import app.sync.refresh.RefreshablePlugin;

import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.client.controller.SaveItemsHandler;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Swiping the failed-download notification away reaches DownloadNotificationDismissedReceiver, and
 * the app then keeps its end-state download notifications hidden: when the device is offline and
 * the user saves another picture (it waits for a network), no "no connection" notification comes up.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationDismissedReceiverTest {

    @Test
    public void aSwipedDownloadNotificationStaysAway() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            failedDownload(app, notifications, "beach.jpg");
            app.server.start();

            // The user swipes it away; later, offline, saves another picture.
            notifications.getNotification(DOWNLOAD_NOTIFICATION).deleteIntent.send();
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            String guid = app.upload("picture", "hill.jpg", "image/jpeg", new byte[] {4, 5, 6});
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork", 2);
            RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
            Long id = MediaMetadataUtils.findIdByGuid(guid, gallery.getActiveTable());
            new SaveItemsHandler(gallery, app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);

            // Not dismissed, "No connection" would replace it; dismissed, the app posts nothing.
            SignedInApp.await(() -> notifications.getNotification(DOWNLOAD_NOTIFICATION) == null, "no download notification");
        }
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
