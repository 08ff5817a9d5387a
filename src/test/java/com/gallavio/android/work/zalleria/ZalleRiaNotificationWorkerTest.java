package com.gallavio.android.work.zalleria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;

import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The email invitation (ZalleRia): a user without an email address is scheduled, at sign-in, the
 * invitation worker; run as WorkManager runs it once its delay has passed, it posts the invitation
 * to add an address.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the profile's editable state needs the server version, read at start
public class ZalleRiaNotificationWorkerTest {

    @Test
    public void aUserWithoutEmailIsInvitedToAddOne() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Context context = ApplicationProvider.getApplicationContext();
            SignedInApp.await(() -> !EnqueuedWork.unique("ZalleRiaNotificationWorker").isEmpty(), "the invitation scheduled");
            List<WorkInfo> scheduled = EnqueuedWork.unique("ZalleRiaNotificationWorker");
            ZalleRiaNotificationWorker worker = EnqueuedWork.worker(scheduled.get(0));

            assertEquals(ListenableWorker.Result.success(), worker.startWork().get());

            // Id 17 is shared with the backup-permission notice the app may post at start.
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            String invitation = context.getString(R.string.email_invitation_notification_message_no_email);
            SignedInApp.await(() -> shadowOf(notifications).getNotification(17) != null && invitation.equals(String.valueOf(
                    shadowOf(notifications).getNotification(17).extras.getCharSequence(Notification.EXTRA_TEXT))), "the invitation");
        }
    }
}
