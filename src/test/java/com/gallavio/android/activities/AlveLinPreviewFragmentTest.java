package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;

import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.android.work.alvelin.AlveLinWorker;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;
import java.util.UUID;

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
            app.upload("picture", "day.png", "image/png", png(10, 6));
            Context context = ApplicationProvider.getApplicationContext();
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
            WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of("AlveLinWorker"),
                    new WorkerParameters.RuntimeExtras(), 1, 0, workManager.getConfiguration().getExecutor(),
                    workManager.getWorkTaskExecutor(), workManager.getConfiguration().getWorkerFactory(),
                    new WorkProgressUpdater(workManager.getWorkDatabase(), workManager.getWorkTaskExecutor()),
                    new WorkForegroundUpdater(workManager.getWorkDatabase(), workManager.getProcessor(), workManager.getWorkTaskExecutor()));
            ListenableWorker worker = workManager.getConfiguration().getWorkerFactory()
                    .createWorkerWithDefaultFallback(context, AlveLinWorker.class.getName(), parameters);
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

    private static byte[] png(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
