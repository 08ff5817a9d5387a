package com.gallavio.android.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
            Long id = CloudPictures.failedDownload(app, "beach.jpg");
            Notification failed = CloudPictures.downloadNotification();
            assertEquals("Retry", String.valueOf(failed.actions[0].title));
            assertEquals("Some items could not be downloaded. Tap Retry to try again.",
                    String.valueOf(shadowOf(failed).getContentText()));

            app.server.start(); // back
            failed.actions[0].actionIntent.send();

            SignedInApp.await(() -> CloudPictures.localFile(app, id).isFile(), "the retried download");
            assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(CloudPictures.localFile(app, id).toPath()));
        }
    }
}
