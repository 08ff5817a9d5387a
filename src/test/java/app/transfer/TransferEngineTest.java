/*
 * Runs two downloads end to end through a signed-in test app with WorkManager started: a cloud
 * picture is queued for saving, then the test waits for DownloadWorker. The first test keeps
 * Robolectric's default of no free space and reads the queued PendingDownload back from
 * CloudDeleteQueue to find it marked device-full. The second registers free space on the root file
 * system and deletes the item on the server before saving, then polls the download notification's
 * title.
 */
package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.WorkInfo;

import app.download.CloudDeleteQueue;
import app.download.PendingDownload;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * How the transfer engine settles a queued download that cannot complete: a full device keeps it
 * queued; an item deleted on the server ends in the failed download notification.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferEngineTest {

    @Test
    public void aFullDeviceKeepsTheDownloadQueuedAsDeviceFull() throws Exception {
        // Robolectric's file systems report no free space.
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Long id = CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3});
            CloudPictures.save(app, id);

            // The work reports SUCCEEDED although nothing was saved; the shortage is expected on
            // the queued entry instead.
            assertEquals(WorkInfo.State.SUCCEEDED, SignedInApp.awaitWork(DownloadWorker.class.getName()).get(0).getState());
            // The entry can still be found after the work finished, so the full device kept it
            // queued rather than dropping it.
            PendingDownload queued = CloudDeleteQueue.getInstance(RuntimeEnvironment.getApplication()).find(id, 2048);
            assertTrue(queued.isDeviceFull());
        }
    }

    @Test
    public void aDownloadOfAnItemDeletedOnTheServerEndsInTheFailureNotification() throws Exception {
        // Root file system of 100,000 blocks with 90,000 free and available, so this download is
        // not held back for space as in the first test.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Long id = CloudPictures.listed(app, "gone.jpg", new byte[] {1, 2, 3});
            // The guid is read before the delete, while the item is still in the active table, and
            // is inserted unquoted into the request's ids array.
            String guid = MediaMetadataUtils.getGuidById(id, CloudPictures.gallery(app).getActiveTable());
            app.post("media?action=delete", "{\"data\":{\"ids\":[" + guid + "]}}"); // from another device
            CloudPictures.save(app, id);

            SignedInApp.awaitWork(DownloadWorker.class.getName());
            // Polled rather than checked once; the null check guards the shadowOf call on the same
            // notification.
            SignedInApp.await(() -> CloudPictures.downloadNotification() != null && "Download failed".equals(
                    String.valueOf(shadowOf(CloudPictures.downloadNotification()).getContentTitle())), "the failed download notification");
        }
    }
}
