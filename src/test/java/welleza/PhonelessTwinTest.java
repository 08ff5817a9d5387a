package welleza;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;

import androidx.work.WorkManager;

import app.mediametadata.MediaMetadataUtils;
import app.platform.ServiceLocator;

import com.gallavio.android.work.media.transfer.upload.UploadWorker;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.PickedDocuments;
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
 * A device picture whose cloud twin (another device backed it up) goes to the trash, and which is
 * gone from the phone too before the gallery's refresh, leaves nothing on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class PhonelessTwinTest {

    @Test
    public void aTwinGoneFromTheCloudAndThePhoneLeavesNothingOnTheServer() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        byte[] content = {(byte) 0xff, (byte) 0xd8, 3, 1, 4, 1, 5};
        try (SignedInApp app = SignedInApp.signIn("cai")) {
            StandardBackup.chosen();
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            SignedInApp.awaitStartRefresh();
            // Another of the user's devices backed the picture up; this phone's backup finds that copy.
            String cloudId = app.upload("picture", "IMG_0010.jpg", "image/jpeg", content);
            File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0010.jpg");
            Files.write(picture.toPath(), content);
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
            WorkManager workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication());
            int uploads = workManager.getWorkInfosByTag(UploadWorker.class.getName()).get().size();
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            SignedInApp.awaitWork(UploadWorker.class.getName(), uploads + 1);
            // The other device moves its copy to the trash (as ItemsDeleteTask does), and the picture
            // is deleted from this phone, before the gallery's next refresh.
            app.post("media/picture?action=delete&softdelete=true", "{\"data\":{\"pictures\":[\"" + cloudId + "\"]}}");
            Files.delete(picture.toPath());
            Table gallery = CloudPictures.gallery(app).getActiveTable();
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            // The refresh drops the picture's row (an upload of it would drop it too, once its
            // metadata is saved and its file found missing).
            SignedInApp.await(() -> MediaMetadataUtils.findItemByName("IMG_0010.jpg", gallery) == null,
                    "the picture gone from the gallery");
            String live = app.get("media/picture?action=get");
            assertFalse(live, live.contains("IMG_0010.jpg"));
        }
    }
}
