package com.gallavio.android.work.alvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;

import com.gallavio.android.activities.AlveLinItemPreviewerScreen;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The picture of the day the app schedules at start (AppInitializer.startAlveLin): with no picture
 * the worker is done with nothing posted; then it takes the server's picture of the day, loads its
 * thumbnail and posts the picture-of-the-day notification with it; the notification opens the
 * picture-of-the-day preview.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the worker asks the server version (POTD_PUSH_FROM_SERVER) the app reads at start
public class AlveLinWorkerTest {

    @Test
    public void theServersPictureOfTheDayIsNotifiedAndOpensItsPreview() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Context context = ApplicationProvider.getApplicationContext();
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // Scheduled at start to run a day later: run here as WorkManager would run it then. With
            // no picture yet, the run is done with nothing posted.
            ListenableWorker none = EnqueuedWork.worker(EnqueuedWork.unique("AlveLinWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), none.startWork().get());
            assertNull(shadowOf(notifications).getNotification(18));

            app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            ListenableWorker worker = EnqueuedWork.worker(EnqueuedWork.unique("AlveLinWorker").get(0));

            assertEquals(ListenableWorker.Result.success(), worker.startWork().get());

            SignedInApp.await(() -> shadowOf(notifications).getNotification(18) != null, "the picture-of-the-day notification");
            Notification day = shadowOf(notifications).getNotification(18);
            String title = String.valueOf(day.extras.getCharSequence(Notification.EXTRA_TITLE));
            assertTrue(title, title.equals(context.getString(com.gallavio.zefiro.R.string.pic_of_the_day_notification_title__0))
                    || title.equals(context.getString(com.gallavio.zefiro.R.string.pic_of_the_day_notification_title__1)));
            // Its large icon is the picture of the day (10 px wide).
            assertEquals(10, ((android.graphics.drawable.BitmapDrawable) day.getLargeIcon().loadDrawable(context)).getBitmap().getWidth());

            // Tapped, it opens the picture-of-the-day preview (AlveLinPreviewFragment) showing the picture.
            Intent[] opened = shadowOf(day.contentIntent).getSavedIntents();
            Intent preview = opened[opened.length - 1];
            assertEquals(AlveLinItemPreviewerScreen.class.getName(), preview.getComponent().getClassName());
            AlveLinItemPreviewerScreen screen = ScreenRoute.<AlveLinItemPreviewerScreen>start(preview).get();
            GallavioSubsamplingScaleImageView image = screen.findViewById(R.id.openitem_image);
            SignedInApp.await(() -> image.getSWidth() == 10, "the picture of the day shown");
        }
    }
}
