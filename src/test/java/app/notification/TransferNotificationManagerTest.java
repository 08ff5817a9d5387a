package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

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
 * The download notification follows the transfer states: it goes away when the queue is done (the
 * idle state renders no notification) and comes back, worded, when a later download finds the
 * device full.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferNotificationManagerTest {

    @Test
    public void theNotificationGoesWhenDoneAndComesBackWhenTheDeviceIsFull() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            saveCloudPicture(app, "beach.jpg");
            SignedInApp.awaitWork(DownloadWorker.class.getName());
            SignedInApp.await(() -> notifications.getNotification(4587775) == null, "the notification to go");

            ShadowStatFs.unregisterStats("/");
            saveCloudPicture(app, "hill.jpg");

            SignedInApp.await(() -> notifications.getNotification(4587775) != null
                    && notifications.getNotification(4587775).deleteIntent != null, "need storage notification");
            Notification shown = notifications.getNotification(4587775);
            assertEquals("Not enough space", shadowOf(shown).getContentTitle().toString());
        }
    }

    private static void saveCloudPicture(SignedInApp app, String name) throws Exception {
        String guid = app.upload("picture", name, "image/jpeg", new byte[] {1, 2, 3});
        ServiceLocator.getMediaController().onItemSelected(2048);
        SignedInApp.awaitWork("SingleRefreshWork");
        RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
        Long id = MediaMetadataUtils.findIdByGuid(guid, gallery.getActiveTable());
        new SaveItemsHandler(gallery, app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);
    }
}
