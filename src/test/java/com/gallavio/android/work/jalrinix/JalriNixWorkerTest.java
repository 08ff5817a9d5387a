package com.gallavio.android.work.jalrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.gallavio.android.activities.ManualBackupActivity;
import com.gallavio.android.fragments.ManualBackupAdapter;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.NotificationTriggerFactory;
import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The feature hint AppInitializer schedules at start (JalriNixWorker, every few days): run in the
 * day-time hours, it shows the next enabled feature invitation in turn (RoundRobinNativeNotificationHandler).
 * A user who turned the expand-phone alert on and whose pictures are backed up (their copies on
 * the device could be freed) is told how much space the phone has.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class JalriNixWorkerTest {

    @Test
    public void theFeatureHintTellsWhenBackedUpPicturesCouldFreeSpace() throws Exception {
        // The hint runs only in the customization's day-time hours: make it noon here.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
        ShadowStatFs.registerStats("/", 300_000, 250_000, 250_000); // about 1 GB free
        SignedInApp.startWorkManager();
        FakeMediaStore store = FakeMediaStore.install();
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getCacheDir(), "IMG_0001.jpg");
        Files.write(picture.toPath(), new byte[100]); // above the alert threshold (80)
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("hinted")) {
            // Terms accepted and no email asked for: the app uploads (see UploadWorkerTest).
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            backUp();
            // The alert switch of the expand-phone screen (ExpandPhoneFragment).
            app.controller().getConfiguration().setExpandPhoneAlertEnabled(true);

            JalriNixWorker worker = EnqueuedWork.worker(EnqueuedWork.unique("JalriNixWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), worker.doWork());
            // The hints take turns: the server's version has the blog (BLOGPOST), so its invitation
            // (the user has no blog) comes first; the expand-phone hint comes on the next run, once
            // this one has taken its turn (the worker picks the hint off its own thread).
            SignedInApp.await(() -> app.controller().getConfiguration().getNotificationType()
                    == NotificationTriggerFactory.Type.BLOG, "the blog's turn");
            JalriNixWorker next = EnqueuedWork.worker(EnqueuedWork.unique("JalriNixWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), next.doWork());

            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            SignedInApp.await(() -> shadowOf(notifications).getNotification(14) != null, "the expand-phone hint");
            assertEquals(context.getString(R.string.expand_phone_notification_low_space_normal_description).replace("${SIZE}", "976.6 MB"),
                    String.valueOf(shadowOf(notifications).getNotification(14).extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    /** Backs the device picture up from the manual backup screen (see ManualBackupTest). */
    private static void backUp() throws Exception {
        ActivityController<ManualBackupActivity> screen = ScreenRoute.open(Controller.ScreenID.MANUAL_BACKUP_SCREEN_ID, null);
        RecyclerView list = screen.get().findViewById(R.id.fragment_manual_backup_recyclerview);
        SignedInApp.await(() -> list.getChildCount() == 1, "the device folder");
        list.getChildAt(0).performClick();
        SignedInApp.await(() -> list.getAdapter() instanceof ManualBackupAdapter
                && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, "the folder's picture");
        assertTrue(ScreenMenu.choose(screen.get(), R.id.menu_manual_backup_select_all));
        assertTrue(ScreenMenu.choose(screen.get(), R.id.menu_manual_backup_upload));
        assertEquals(WorkInfo.State.SUCCEEDED, SignedInApp.awaitWork(UploadWorker.class.getName()).get(0).getState());
    }
}
