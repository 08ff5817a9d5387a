package com.gallavio.uploadall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Upload all: on the main screen of a first sync with an empty cloud library (BackupImporter's
 * first sync), the device's pictures are scanned into the gallery source and the first-sync flag
 * is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadAllTest {

    @Test
    public void aFirstSyncWithAnEmptyCloudImportsTheDevicePictures() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0003.jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 8, 9});
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null);

            Table gallery = app.controller().getConnector().getSourceById(2048).getActiveTable();
            SignedInApp.await(() -> MediaMetadataUtils.findItemByName("IMG_0003.jpg", gallery) != null,
                    "the device picture imported");
            assertNotNull(MediaMetadataUtils.findItemByName("IMG_0003.jpg", gallery));
            SignedInApp.await(() -> !app.controller().getConfiguration().isMediaFirstSync(), "the first sync to end");
            assertFalse(app.controller().getConfiguration().isMediaFirstSync());
        }
    }
}
