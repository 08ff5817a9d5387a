package com.gallavio.android.receivers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
            CloudPictures.failedDownload(app, "beach.jpg");
            app.server.start();

            // The user swipes it away; later, offline, saves another picture.
            CloudPictures.downloadNotification().deleteIntent.send();
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            CloudPictures.save(app, CloudPictures.listed(app, "hill.jpg", new byte[] {4, 5, 6}));

            // Not dismissed, "No connection" would replace it; dismissed, the app posts nothing.
            SignedInApp.await(() -> CloudPictures.downloadNotification() == null, "no download notification");
        }
    }
}
