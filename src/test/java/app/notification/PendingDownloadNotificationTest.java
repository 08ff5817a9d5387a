package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Looper;

import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A saved cloud picture waits to download until WorkManager starts DownloadWorker, which it does on
 * the main looper (held here meanwhile): the download notification tells so with the picture's
 * thumbnail as its large icon, and no file is left in the working folder. Native graphics: the
 * notification decodes the thumbnail as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PendingDownloadNotificationTest {

    @Test
    public void theWaitingDownloadsNotificationShowsThePicture() throws Exception {
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Application context = RuntimeEnvironment.getApplication();
            Long id = CloudPictures.listed(app, "beach.jpg", CloudPictures.image("jpg", 40, 30));
            CloudPictures.save(app, id);

            // The main looper runs on only once the app has the notification with a picture, one
            // task at a time until that notification is shown.
            TransferNotificationManager manager = TransferNotificationManager.getInstance(context, null, null);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
            while (picture(CloudPictures.downloadNotification()) == null && System.currentTimeMillis() < end) {
                if (picture(manager) != null && !main.isIdle()) {
                    main.runOneTask();
                } else {
                    Thread.sleep(10);
                }
            }
            Notification shown = CloudPictures.downloadNotification();
            assertNotNull("no download notification with a large icon", picture(shown));
            assertEquals("Waiting to download", String.valueOf(shadowOf(shown).getContentTitle()));
            Bitmap thumbnail = ((BitmapDrawable) picture(shown).loadDrawable(context)).getBitmap();
            assertEquals("40x30", thumbnail.getWidth() + "x" + thumbnail.getHeight());
            assertFalse(new File("picture").exists());
        }
    }

    private static Icon picture(Notification notification) {
        return notification == null ? null : notification.getLargeIcon();
    }

    /** The large icon of the notification the app would show now (none while idle). */
    private static Icon picture(TransferNotificationManager manager) {
        try {
            return manager.getNotification().getLargeIcon();
        } catch (NoSuchElementException idle) {
            return null;
        }
    }
}
