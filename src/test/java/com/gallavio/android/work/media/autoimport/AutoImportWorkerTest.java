package com.gallavio.android.work.media.autoimport;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import mediametadata.ItemLookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Auto import: once the user has signed in, the app watches the device's media collections; when a
 * photo is taken (or a picture with an older file date is copied on), AutoImportWorker imports it
 * into the gallery source. Without the storage permission and with no screen of the app in front,
 * it also posts the missing permission notification (it threw ArrayIndexOutOfBoundsException there
 * before).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoImportWorkerTest {

    @Test
    public void aPhotoTakenAfterSignInIsImported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FakeMediaStore store = FakeMediaStore.install();
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // At sign-in the app starts watching the media collections: it imports what changes after.
            SignedInApp.awaitWork("AutoImportWork", 3);
            File photo = new File(context.getFilesDir(), "beach.jpg");
            Files.write(photo.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg", System.currentTimeMillis() + 1500);
            // A picture copied onto the device after sign-in keeps its older file date.
            File copied = new File(context.getFilesDir(), "copied.jpg");
            Files.write(copied.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 4, 5, (byte) 0xff, (byte) 0xd9});
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, copied, "image/jpeg", System.currentTimeMillis() + 1500);
            store.modifiedAt(System.currentTimeMillis() / 1000 - 86_400);

            // The change of the collection fires the content-triggered work the app scheduled
            // (AutoImportScheduler.scheduleOneTimeWork): the worker with that request's input.
            Data input = new Data.Builder()
                    .putString(AutoImportWorker.WORK_EXTRA_URI, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                    .putBoolean(AutoImportWorker.WORK_EXTRA_RESCHEDULE_CONTENT_URI, true).build();
            AutoImportWorker worker = new AutoImportWorker(context, new WorkerParameters(UUID.randomUUID(), input,
                    Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 1, 0, Runnable::run,
                    null, null, null, null));

            assertEquals(ListenableWorker.Result.success(), worker.doWork());
            // The import writes the gallery's table in the background.
            Table gallery = app.controller().getConnector().getSourceById(2048).getActiveTable();
            SignedInApp.await(() -> ItemLookup.findItemByName("beach.jpg", gallery) != null, "imported photo");
            SignedInApp.await(() -> ItemLookup.findItemByName("copied.jpg", gallery) != null, "imported copied picture");
            // Without the storage permission and no screen of the app in front, the user is told.
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, Shadows.shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> context.getString(R.string.media_auto_backup_missing_permission_notification_title)
                            .equals(String.valueOf(n.extras.get(Notification.EXTRA_TITLE)))).count());
        }
    }
}
