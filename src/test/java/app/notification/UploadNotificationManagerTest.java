package app.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import app.localimport.LocalImportTest;
import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;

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
 * The upload notification the app keeps from its start: a failed upload shows "Upload failed" with
 * a Retry action; the action's broadcast reaches UploadTransferViewIntentReceiver, the upload runs
 * again and reaches the server, and the notification goes. The first try fails because the user
 * has given no email yet (the sign-in marks it pending).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadNotificationManagerTest {

    private static final int UPLOAD_NOTIFICATION = 987450;

    @Test
    public void retryOnTheFailedUploadNotificationUploadsAgain() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(LocalImportTest.PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.post("profile/properties?action=set",
                    "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt").toPath(), "hello".getBytes());
            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            shadowOf(screen.get()).clickMenuItem(R.id.menuid_fullsource_upload);
            Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://picked.documents/notes.txt")));
            SignedInApp.awaitWork(UploadWorker.class.getName());

            SignedInApp.await(() -> notifications.getNotification(UPLOAD_NOTIFICATION) != null
                    && "Upload failed".equals(String.valueOf(shadowOf(notifications.getNotification(UPLOAD_NOTIFICATION)).getContentTitle())),
                    "the failed upload notification");
            Notification failed = notifications.getNotification(UPLOAD_NOTIFICATION);
            assertEquals("Retry", String.valueOf(failed.actions[0].title));

            // The user gives the email, then taps Retry.
            app.controller().getConfiguration().setEmailRequestPending(false);
            failed.actions[0].actionIntent.send();

            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            SignedInApp.await(() -> uploadStatus(files) == 2L, "the retried upload");
            SignedInApp.await(() -> notifications.getNotification(UPLOAD_NOTIFICATION) == null, "the notification to go");
        }
    }

    private static long uploadStatus(Table files) {
        StorageRecord item = MediaMetadataUtils.findItemByName("notes.txt", files);
        return item.getLong(item.getColumnIndex("upload_content_status"));
    }
}
