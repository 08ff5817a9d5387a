package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import app.download.CloudDeleteQueue;
import app.download.PendingDownload;

import com.gallavio.android.work.media.transfer.download.DownloadWorker;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How the transfer engine settles a queued download that cannot complete.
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

            assertEquals(WorkInfo.State.SUCCEEDED, SignedInApp.awaitWork(DownloadWorker.class.getName()).get(0).getState());
            PendingDownload queued = CloudDeleteQueue.getInstance(RuntimeEnvironment.getApplication()).find(id, 2048);
            assertTrue(queued.isDeviceFull());
        }
    }
}
