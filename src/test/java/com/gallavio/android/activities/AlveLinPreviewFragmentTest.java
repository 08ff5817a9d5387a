package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.work.alvelin.AlveLinWorker;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The picture of the day's notification (posted by AlveLinWorker) opens the picture-of-the-day
 * preview (AlveLinItemPreviewerScreen with AlveLinPreviewFragment), which shows the server's
 * picture of the day.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the worker asks the server version the app reads at start
public class AlveLinPreviewFragmentTest {

    @Test
    public void theNotificationOpensThePreviewOfThePictureOfTheDay() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("daily")) {
            app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            Context context = ApplicationProvider.getApplicationContext();
            ListenableWorker worker = EnqueuedWork.worker(EnqueuedWork.unique("AlveLinWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            SignedInApp.await(() -> shadowOf(notifications).getNotification(18) != null, "the picture-of-the-day notification");
            Notification day = shadowOf(notifications).getNotification(18);

            Intent[] opened = shadowOf(day.contentIntent).getSavedIntents();
            Intent preview = opened[opened.length - 1];
            assertEquals(AlveLinItemPreviewerScreen.class.getName(), preview.getComponent().getClassName());
            AlveLinItemPreviewerScreen screen = ScreenRoute.<AlveLinItemPreviewerScreen>start(preview).get();
            GallavioSubsamplingScaleImageView image = screen.findViewById(R.id.openitem_image);
            SignedInApp.await(() -> image.getSWidth() == 10, "the picture of the day shown");
        }
    }
}
