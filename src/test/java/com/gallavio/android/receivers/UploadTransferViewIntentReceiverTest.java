package com.gallavio.android.receivers;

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
 * Pause and resume from the upload notification: while a big document uploads (the server then
 * validates it for a while) the notification offers Pause; its broadcast reaches
 * UploadTransferViewIntentReceiver and uploads pause (the notification says so and offers Resume);
 * Resume plays them again and the document reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadTransferViewIntentReceiverTest {

    private static final int UPLOAD_NOTIFICATION = 987450;

    @Test
    public void pauseAndResumeFromTheUploadNotification() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(LocalImportTest.PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.post("profile/properties?action=set",
                    "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
            app.controller().getConfiguration().setEmailRequestPending(false);
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.pdf").toPath(), new byte[1_500_000]);
            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            shadowOf(screen.get()).clickMenuItem(R.id.menuid_fullsource_upload);
            Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
            shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://picked.documents/big.pdf")));

            SignedInApp.await(() -> "Preparing the upload".equals(title(notifications)), "the upload notification");
            Notification uploading = notifications.getNotification(UPLOAD_NOTIFICATION);
            assertEquals("Pause", String.valueOf(uploading.actions[0].title));
            uploading.actions[0].actionIntent.send();

            SignedInApp.await(() -> "Uploads paused".equals(title(notifications)), "the paused notification");
            Notification paused = notifications.getNotification(UPLOAD_NOTIFICATION);
            assertEquals("Resume", String.valueOf(paused.actions[0].title));
            paused.actions[0].actionIntent.send();

            Table files = app.controller().getConnector().getSourceById(256).getActiveTable();
            SignedInApp.await(() -> uploadStatus(files) == 2L, "the resumed upload");
            SignedInApp.await(() -> notifications.getNotification(UPLOAD_NOTIFICATION) == null, "the notification to go");
        }
    }

    private static String title(ShadowNotificationManager notifications) {
        Notification shown = notifications.getNotification(UPLOAD_NOTIFICATION);
        return shown == null ? null : String.valueOf(shadowOf(shown).getContentTitle());
    }

    private static long uploadStatus(Table files) {
        StorageRecord item = MediaMetadataUtils.findItemByName("big.pdf", files);
        return item.getLong(item.getColumnIndex("upload_content_status"));
    }
}
