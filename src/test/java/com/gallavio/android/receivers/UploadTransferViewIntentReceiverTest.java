package com.gallavio.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pause and resume from the upload notification: while a big document uploads (the server then
 * validates it for a while) the notification offers Pause; its broadcast reaches
 * UploadTransferViewIntentReceiver and uploads pause (the notification says so and offers Resume);
 * Resume plays them again and the document reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadTransferViewIntentReceiverTest {

    @Test
    public void pauseAndResumeFromTheUploadNotification() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            PickedDocuments.pick(Robolectric.buildActivity(DocsScreen.class).setup().get(), "big.pdf", new byte[1_500_000]);

            SignedInApp.await(() -> "Preparing the upload".equals(PickedDocuments.uploadNotificationTitle()), "the upload notification");
            Notification uploading = notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION);
            assertEquals("Pause", String.valueOf(uploading.actions[0].title));
            uploading.actions[0].actionIntent.send();

            SignedInApp.await(() -> "Uploads paused".equals(PickedDocuments.uploadNotificationTitle()), "the paused notification");
            Notification paused = notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION);
            assertEquals("Resume", String.valueOf(paused.actions[0].title));
            paused.actions[0].actionIntent.send();
            SignedInApp.await(() -> PickedDocuments.uploadStatus(app, "big.pdf") == 2L, "the resumed upload");
            SignedInApp.await(() -> notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION) == null, "the notification to go");
        }
    }
}
