package welleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;

import androidx.work.WorkManager;

import app.platform.ServiceLocator;

import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;

import java.io.File;
import java.nio.file.Files;

import mediasync.MediaSyncRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * A device picture whose cloud twin (another device backed it up) is moved to the trash after the
 * backup found it, and before the gallery's refresh could pair the two, is backed up after all, once.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class DeletedTwinBackupTest {

    @Test
    public void aPictureWhoseCloudTwinWasDeletedIsBackedUp() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        byte[] content = {(byte) 0xff, (byte) 0xd8, 9, 8, 7, 6, 5};
        try (SignedInApp app = SignedInApp.signIn("bea")) {
            StandardBackup.chosen();
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            SignedInApp.awaitStartRefresh();
            // Another of the user's devices backed the picture up; this phone's backup finds that copy.
            String cloudId = app.upload("picture", "IMG_0009.jpg", "image/jpeg", content);
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0009.jpg");
            Files.write(picture.toPath(), content);
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
            int uploads = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                    .getWorkInfosByTag(UploadWorker.class.getName()).get().size();
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            SignedInApp.awaitWork(UploadWorker.class.getName(), uploads + 1);
            // The other device deletes its copy (to the trash, as ItemsDeleteTask does) before the
            // gallery's next refresh.
            app.post("media/picture?action=delete&softdelete=true", "{\"data\":{\"pictures\":[\"" + cloudId + "\"]}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            SignedInApp.await(() -> ServerInput.answers(app, "media/picture?action=get", "\"name\":\"IMG_0009.jpg\"")
                    && !ServerInput.answers(app, "media/picture?action=get", "\"uploaded\":0"), "the picture backed up");
            SignedInApp.awaitWork(UploadWorker.class.getName(), uploads + 1);
            // One live copy, this phone's: the other device's is in the trash.
            String live = app.get("media/picture?action=get");
            assertEquals(live, 1, live.split("\"name\":\"IMG_0009.jpg\"", -1).length - 1);
            assertFalse(live, live.contains("\"id\":" + cloudId + ","));
        }
    }
}
