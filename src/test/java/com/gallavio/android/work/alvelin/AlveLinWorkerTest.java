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
import androidx.work.WorkInfo;

import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.activities.AlveLinItemPreviewerScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.EnqueuedWork;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The picture of the day the app schedules at start (AppInitializer.startAlveLin): the server's
 * version pushes the picture of the day itself (POTD_PUSH_FROM_SERVER), so the worker's run posts
 * nothing and unschedules the daily work. Once the user has seen the picture of the day on the
 * highlights tab, the server's push (a potd data message, handed by Firebase Messaging to
 * GCMMessageListenerService) posts the picture-of-the-day notification with the pushed picture,
 * and the notification opens the picture-of-the-day preview.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the worker asks the server version (POTD_PUSH_FROM_SERVER) the app reads at start
public class AlveLinWorkerTest {

    @Test
    public void theServerPushesThePictureOfTheDayWhichIsNotifiedAndOpensItsPreview() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Context context = ApplicationProvider.getApplicationContext();
            NotificationManager notifications = context.getSystemService(NotificationManager.class);
            // Scheduled at start to run a day later: run here as WorkManager would run it then. The
            // server's version pushes the picture of the day itself (POTD_PUSH_FROM_SERVER): the run
            // is done with nothing posted and the daily work is unscheduled.
            ListenableWorker none = EnqueuedWork.worker(EnqueuedWork.unique("AlveLinWorker").get(0));
            assertEquals(ListenableWorker.Result.success(), none.startWork().get());
            assertNull(shadowOf(notifications).getNotification(18));
            assertTrue(EnqueuedWork.unique("AlveLinWorker").stream().allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));

            // The server's picture of the day (the user's newest picture), shown on the highlights tab,
            // which keeps it (AlveLinRepository): the push handler (AlveLinPushHandler) posts only
            // over a kept one.
            String day = app.upload("picture", "day.png", "image/png", CloudPictures.image("png", 10, 6));
            AndroidMainScreen main = ScreenRoute.openMainScreen();
            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_highlights);
            SignedInApp.await(() -> main.findViewById(R.id.pic_of_the_day_cover) != null, "the picture of the day's card");

            // The server pushes it: Firebase Messaging hands its data message to the app's listener.
            Map<String, String> push = new HashMap<>();
            push.put("type", "potd");
            push.put("itemid", day);
            Robolectric.buildService(GCMMessageListenerService.class).create().get()
                    .onMessageReceived(new RemoteMessage(push, null));

            SignedInApp.await(() -> shadowOf(notifications).getNotification(18) != null, "the picture-of-the-day notification");
            Notification shown = shadowOf(notifications).getNotification(18);
            String title = String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
            assertTrue(title, title.equals(context.getString(R.string.pic_of_the_day_notification_title__0))
                    || title.equals(context.getString(R.string.pic_of_the_day_notification_title__1)));
            // Its large icon is the pushed picture (10 px wide).
            assertEquals(10, ((android.graphics.drawable.BitmapDrawable) shown.getLargeIcon().loadDrawable(context)).getBitmap().getWidth());

            // Tapped, it opens the picture-of-the-day preview (AlveLinPreviewFragment) showing the picture.
            Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();
            Intent preview = opened[opened.length - 1];
            assertEquals(AlveLinItemPreviewerScreen.class.getName(), preview.getComponent().getClassName());
            AlveLinItemPreviewerScreen screen = ScreenRoute.<AlveLinItemPreviewerScreen>start(preview).get();
            GallavioSubsamplingScaleImageView image = screen.findViewById(R.id.openitem_image);
            SignedInApp.await(() -> image.getSWidth() == 10, "the picture of the day shown");
        }
    }
}
