package com.gallavio.android.receivers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import app.localimport.LocalImportTest;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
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
 * Swiping the failed-upload notification away reaches UploadNotificationDismissedReceiver, and the
 * app then keeps its end-state upload notifications hidden: when the device goes offline later,
 * no "no connection" notification comes up. The upload fails because the user has given no email
 * yet (the sign-in marks it pending).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class UploadNotificationDismissedReceiverTest {

    private static final int UPLOAD_NOTIFICATION = 987450;

    @Test
    public void aSwipedUploadNotificationStaysAway() throws Exception {
        SignedInApp.startWorkManager();
        Robolectric.buildContentProvider(LocalImportTest.PickedDocuments.class).create("picked.documents");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.post("profile/properties?action=set",
                    "{\"data\":{\"properties\":[{\"name\":\"accepted-terms-and-conditions\",\"value\":\"1\"}]}}");
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            ActivityController<DocsScreen> screen = Robolectric.buildActivity(DocsScreen.class).setup();
            pick(screen.get(), "notes.txt");
            SignedInApp.awaitWork(UploadWorker.class.getName());
            SignedInApp.await(() -> notifications.getNotification(UPLOAD_NOTIFICATION) != null
                    && "Upload failed".equals(String.valueOf(shadowOf(notifications.getNotification(UPLOAD_NOTIFICATION)).getContentTitle())),
                    "the failed upload notification");

            // The user swipes it away; later, offline, picks another document (it waits for a network).
            notifications.getNotification(UPLOAD_NOTIFICATION).deleteIntent.send();
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            pick(screen.get(), "more.txt");

            // Not dismissed, "No connection" would replace it; dismissed, the app posts nothing.
            SignedInApp.await(() -> notifications.getNotification(UPLOAD_NOTIFICATION) == null, "no upload notification");
        }
    }

    private static void pick(Activity screen, String name) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), name.getBytes());
        shadowOf(screen).clickMenuItem(R.id.menuid_fullsource_upload);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.documents/" + name)));
    }
}
