package com.gallavio.android.work.media.refresh;

import static org.junit.Assert.assertTrue;

import android.provider.MediaStore;

import app.platform.ServiceLocator;

import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mediasync.MediaSyncRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A picture on the phone that is renamed in the cloud gets the new name on the phone too at the
 * next refresh, also when that refresh brings another device's upload that is not finished yet.
 * (A class of its own: the device scan sees the test's media store only in the JVM's first test.)
 */
@RunWith(RobolectricTestRunner.class)
public class CloudRenameSyncTest {

    @Test
    public void aRenameInTheCloudRenamesThePhonesCopyWhileAnotherDeviceIsUploading() throws Exception {
        SignedInApp.startWorkManager();
        FakeMediaStore device = FakeMediaStore.install();
        try (SignedInApp app = SignedInApp.signIn("carla")) {
            // A picture on this phone, in the cloud too: the first refresh pairs the two.
            byte[] dune = {2, 7, 1, 8, 2};
            File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dune.jpg");
            Files.write(photo.toPath(), dune);
            device.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg", 1700000000000L);
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            String duneId = app.upload("picture", "dune.jpg", "image/jpeg", dune);
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");

            // Another device has begun backing up a picture (its metadata is in, not its content yet),
            // and the phone's picture is renamed in the cloud.
            app.post("upload/picture?action=save-metadata",
                    "{\"data\":{\"name\":\"beach.jpg\",\"contenttype\":\"image/jpeg\",\"size\":3}}");
            app.post("media/picture?action=save", "{\"data\":{\"id\":" + duneId + ",\"name\":\"dunes.jpg\"}}");
            ServiceLocator.getRefreshScheduler().onItemsChecked(List.of(2048));
            SignedInApp.awaitWork("SingleRefreshWork", 2);

            assertTrue("the phone's copy renamed", new File(photo.getParentFile(), "dunes.jpg").exists());
        }
    }
}
