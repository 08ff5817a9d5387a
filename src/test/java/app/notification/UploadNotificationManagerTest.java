package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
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
 * The upload notification the app keeps from its start: a failed upload shows "Upload failed", its
 * text and a Retry action; the action's broadcast reaches UploadTransferViewIntentReceiver, the upload runs
 * again and reaches the server, and the notification goes. The first try fails because the server
 * can't be reached (an outage). When the server then refuses an upload
 * for new terms (403, TERMS_AND_CONDITION_NOT_ACCEPTED), the notification tells of the terms, with
 * its text and no Retry.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadNotificationManagerTest {

    @Test
    public void retryOnTheFailedUploadNotificationUploadsAgain() throws Exception {
        SignedInApp.startWorkManager();
        PickedDocuments.register();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.server.stop();
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            DocsScreen docs = Robolectric.buildActivity(DocsScreen.class).setup().get();
            PickedDocuments.pick(docs, "notes.txt", "hello".getBytes());
            SignedInApp.awaitWork(UploadWorker.class.getName());

            SignedInApp.await(() -> "Upload failed".equals(PickedDocuments.uploadNotificationTitle()),
                    "the failed upload notification");
            Notification failed = notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION);
            assertEquals("Retry", String.valueOf(failed.actions[0].title));
            assertEquals("Some items could not be uploaded. Tap Retry to try again.",
                    String.valueOf(shadowOf(failed).getContentText()));

            // The server is back; the user taps Retry.
            app.server.start();
            failed.actions[0].actionIntent.send();
            SignedInApp.await(() -> PickedDocuments.uploadStatus(app, "notes.txt") == 2L, "the retried upload");
            SignedInApp.await(() -> notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION) == null, "the notification to go");

            app.server.publishNewTerms();
            // From the same screen: a new one's calls, refused for the terms, could let the app drop
            // the acceptance (and hold the upload back itself) before the server refuses it.
            PickedDocuments.pick(docs, "plan.txt", "later".getBytes());
            SignedInApp.await(() -> "Terms and conditions not accepted".equals(PickedDocuments.uploadNotificationTitle()),
                    "the terms notification");
            Notification terms = notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION);
            assertNull(terms.actions);
            assertEquals("Accept the terms and conditions to go on.", String.valueOf(shadowOf(terms).getContentText()));
        }
    }
}
