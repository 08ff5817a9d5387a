package com.gallavio.android.receivers;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Swiping the failed-upload notification away reaches UploadNotificationDismissedReceiver, and the
 * app then keeps its end-state upload notifications hidden: when the device goes offline later,
 * no "no connection" notification comes up. The upload fails because the server can't be reached
 * (an outage).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadNotificationDismissedReceiverTest {

    @Test
    public void aSwipedUploadNotificationStaysAway() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.server.stop();
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            PickedDocuments.pick(screen.get(), "notes.txt", "notes".getBytes());
            SignedInApp.awaitWork(UploadWorker.class.getName());
            SignedInApp.await(() -> "Upload failed".equals(PickedDocuments.uploadNotificationTitle()),
                    "the failed upload notification");

            // The user swipes it away; later, offline, picks another document (it waits for a network).
            notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION).deleteIntent.send();
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            PickedDocuments.pick(screen.get(), "more.txt", "more".getBytes());

            // Not dismissed, "No connection" would replace it; dismissed, the app posts nothing.
            SignedInApp.await(() -> notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION) == null, "no upload notification");
        }
    }
}
