package com.gallavio.android.work.media.transfer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A picture of the user's cloud library is saved to the device: "save to device" queues a pending
 * download, the download trigger enqueues DownloadWorker and the picture's bytes land in a file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadWorkerTest {

    @Test
    public void savingACloudPictureWritesItsFile() throws Exception {
        // A device with free space (Robolectric reports none by default).
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Long id = CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3});

            // "Save to device", as the item screens' controllers call it.
            CloudPictures.save(app, id);

            List<WorkInfo> works = SignedInApp.awaitWork(DownloadWorker.class.getName());
            assertEquals(WorkInfo.State.SUCCEEDED, works.get(0).getState());
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(CloudPictures.localFile(app, id).toPath()));
        }
    }
}
