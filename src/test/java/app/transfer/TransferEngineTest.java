package app.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;

import app.download.CloudDeleteQueue;
import app.mediametadata.MediaMetadataUtils;
import app.download.PendingDownload;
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
            Long id = saveCloudPicture(app);

            assertEquals(WorkInfo.State.SUCCEEDED, SignedInApp.awaitWork(DownloadWorker.class.getName()).get(0).getState());
            PendingDownload queued = CloudDeleteQueue.getInstance(RuntimeEnvironment.getApplication()).find(id, 2048);
            assertTrue(queued.isDeviceFull());
        }
    }

    /** Lists a cloud picture of the user in the gallery, then saves it to the device; returns its key. */
    private static Long saveCloudPicture(SignedInApp app) throws Exception {
        String guid = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
        ServiceLocator.getMediaController().onItemSelected(2048);
        SignedInApp.awaitWork("SingleRefreshWork");
        RefreshablePlugin gallery = app.controller().getConnector().getSourceById(2048);
        Long id = MediaMetadataUtils.findIdByGuid(guid, gallery.getActiveTable());
        new SaveItemsHandler(gallery, app.controller()).saveItems(new Vector<>(List.of(id)), true, null, null, null, true, false);
        return id;
    }
}
