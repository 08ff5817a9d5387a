package welleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.android.activities.ExpandPhoneActivity;
import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mediasync.MediaSyncRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The space saver counts a device picture that the cloud already held (another device backed it up:
 * same name and size) as backed up: the backup finds the cloud's copy and ends without a failure
 * (no "Upload failed", no retry), the gallery's refresh pairs the two, and the app does not send
 * the picture again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class SpaceSaverTwinTest {

    @Test
    public void aDevicePictureTheCloudAlreadyHeldCountsAsBackedUpWithoutBeingSentAgain() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        byte[] content = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6};
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            StandardBackup.chosen(); // the user has chosen to back up the device
            // Terms accepted and an email given: the app backs the picture up (see UploadWorkerTest).
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            // The refresh the app's start enqueues has run (see FilesScreenTest): the gallery refreshes
            // next when the test asks, so the backup below runs before the twins are paired.
            SignedInApp.await(() -> app.controller().getNotifier().getOrDefault("STORE_KEY_BACKGROUND_REFRESH_WORKING", Boolean.class, false)
                    && works("PeriodicRefreshWork").stream().noneMatch(work -> work.getState() == WorkInfo.State.RUNNING), "the app start's refresh");
            // Another of the user's devices backed the picture up already.
            String cloudId = app.upload("picture", "IMG_0008.jpg", "image/jpeg", content);
            String stored = app.get("media/picture?action=get").replaceAll("(?s).*\"modificationdate\":(\\d+).*", "$1");
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0008.jpg");
            Files.write(picture.toPath(), content);
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
            int uploads = works(UploadWorker.class.getName()).size();
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            // The backup finds the cloud's copy and ends, with no failure to retry.
            SignedInApp.awaitWork(UploadWorker.class.getName(), uploads + 1);
            assertTrue("no failed upload to retry", works("UploadRetryWork").isEmpty());
            // The gallery's refresh lists the cloud's picture: the device's picture is its twin.
            Table gallery = CloudPictures.gallery(app).getActiveTable();
            int refreshes = works("SingleRefreshWork").size();
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork", refreshes + 1);
            SignedInApp.await(() -> {
                StorageRecord twin = MediaMetadataUtils.findItemByName("IMG_0008.jpg", gallery);
                return twin != null && cloudId.equals(twin.getString(twin.getColumnIndex("guid")));
            }, "the device's picture paired with the cloud's");
            SignedInApp.await(() -> PickedDocuments.uploadNotificationTitle() == null, "no upload notification");

            ExpandPhoneActivity screen = ScreenRoute.<ExpandPhoneActivity>open(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID, null).get();
            SignedInApp.await(() -> screen.findViewById(R.id.expandphone_clear_button).getVisibility() == View.VISIBLE,
                    "the freeable space");
            assertEquals("1 items already safe in Zefiro can be removed from this phone to free 0.0 KB.",
                    ((TextView) screen.findViewById(R.id.expandphone_clear_txt)).getText().toString());
            // The cloud's copy is the one the other device sent: the app did not send it again.
            assertEquals(stored, app.get("media/picture?action=get").replaceAll("(?s).*\"modificationdate\":(\\d+).*", "$1"));
        }
    }

    private static List<WorkInfo> works(String tag) {
        try {
            return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag(tag).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
