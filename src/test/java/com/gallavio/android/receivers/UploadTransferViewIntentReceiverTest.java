package com.gallavio.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.gallavio.android.activities.DocsScreen;
import com.gallavio.client.account.AccountQuotaSubject;
import com.gallavio.client.engine.ItemTask;
import com.gallavio.client.engine.UploadTaskMessage;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.util.bus.BusMessage;

import eventbus.BusListener;
import eventbus.GlobalEventBus;

import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Pause and resume from the upload notification: while a big document is in the upload's first step
 * (its metadata being saved, no content sent) the notification offers Pause; its broadcast reaches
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
        // The upload task the app announces, and its first step held (where the metadata's save reserves
        // the quota) until the user's pause has reached it.
        AtomicReference<ItemTask> task = new AtomicReference<>();
        BusListener started = new BusListener() {
            @Override
            public void onMessage(BusMessage message) {
                // compareAndSet from null keeps only the first announced task, so a task announced
                // after Resume cannot replace it and the later isCompleted check still refers to
                // the paused upload.
                task.compareAndSet(null, ((UploadTaskMessage) message).getItem());
            }
        };
        GlobalEventBus.register(UploadTaskMessage.class, started);
        CountDownLatch pausedInFirstStep = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        // The subscriber runs on whichever thread emits the quota, and a stack frame named
        // saveItemMetadata marks the upload's first step; blocking there stalls that worker
        // thread. The await is bounded to 30 s, so a pause that never lands ends with a timeout
        // instead of hanging the run.
        Disposable hold = AccountQuotaSubject.getInstance().asObservable().subscribe(quota -> {
            boolean inFirstStep = Arrays.stream(Thread.currentThread().getStackTrace())
                    .anyMatch(f -> f.getMethodName().equals("saveItemMetadata"));
            // The flag lets only the first emission inside that step block; a later one, such as
            // the resumed upload saving its metadata again, passes straight through.
            if (inFirstStep && held.compareAndSet(false, true)) {
                pausedInFirstStep.await(30, TimeUnit.SECONDS);
            }
        });
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            ShadowNotificationManager notifications = shadowOf(
                    RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
            PickedDocuments.pick(Robolectric.buildActivity(DocsScreen.class).setup().get(), "big.pdf", new byte[1_500_000]);

            // Waiting on both conditions ensures the Pause action is sent while the worker is
            // parked with no content sent, and after a notification has been posted.
            SignedInApp.await(() -> held.get() && PickedDocuments.uploadNotificationTitle() != null,
                    "the upload notification, the upload in its first step");
            Notification uploading = notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION);
            assertEquals("Pause", String.valueOf(uploading.actions[0].title));
            // Sending the action's PendingIntent delivers its broadcast, as a tap on the
            // notification button would.
            uploading.actions[0].actionIntent.send();

            // The latch is released only after the captured task reports completed; releasing it
            // earlier would let the held step carry on before the pause had cancelled it.
            SignedInApp.await(() -> task.get() != null && task.get().isCompleted(), "the upload cancelled by the pause");
            pausedInFirstStep.countDown();
            SignedInApp.await(() -> "Uploads paused".equals(PickedDocuments.uploadNotificationTitle()), "the paused notification");
            Notification paused = notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION);
            assertEquals("Resume", String.valueOf(paused.actions[0].title));
            paused.actions[0].actionIntent.send();
            SignedInApp.await(() -> PickedDocuments.uploadStatus(app, "big.pdf") == 2L, "the resumed upload");
            SignedInApp.await(() -> notifications.getNotification(PickedDocuments.UPLOAD_NOTIFICATION) == null, "the notification to go");
        } finally {
            // countDown on a latch already at zero has no effect, so calling it again here only
            // frees a worker still parked when an assertion failed before the earlier release.
            pausedInFirstStep.countDown();
            hold.dispose();
            GlobalEventBus.unregister(UploadTaskMessage.class, started);
        }
    }
}
