package com.gallavio.alvelin.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.ListenableWorker;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The picture of the day: once the daily worker has picked and stored it, its preview screen
 * (POTDPreviewActivity / LocalPOTDPreviewFragment, opened as the home screen's card opens it) shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class POTDPreviewActivityTest {

    @Test
    public void theNotificationOpensThePreviewOfThePictureOfTheDay() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            byte[] png = CloudPictures.image("png", 10, 6);
            app.upload("picture", "day.png", "image/png", png);
            Context context = ApplicationProvider.getApplicationContext();
            ListenableWorker worker = EnqueuedWork.worker(EnqueuedWork.unique("AlveLinWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            SignedInApp.await(() -> shadowOf(notifications).getNotification(18) != null, "the picture-of-the-day notification");

            ScreenRoute.forgetStarted();
            POTDPreviewActivity screen = ScreenRoute.<POTDPreviewActivity>open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID, null).get();

            SubsamplingScaleImageView picture = screen.findViewById(R.id.openitem_image);
            SignedInApp.await(() -> picture.getSWidth() > 0, "the picture shown");
            assertEquals(10, picture.getSWidth());
        }
    }
}
