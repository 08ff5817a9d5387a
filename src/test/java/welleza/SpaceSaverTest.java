package welleza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.ExpandPhoneActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The space saver (free-up-space screen): a device picture the app has backed up to the cloud can
 * be removed from the phone; the screen works out how many such items there are and how much space
 * they free, and offers to clear them (the removal itself asks the system's consent dialog).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class SpaceSaverTest {

    @Test
    public void aBackedUpPictureCountsAsFreeableSpace() throws Exception {
        SignedInApp.startWorkManager();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        FakeMediaStore store = FakeMediaStore.install();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0007.jpg");
        Files.write(picture.toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5, 6});
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture, "image/jpeg", 1_700_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null);
            Table gallery = app.controller().getConnector().getSourceById(2048).getActiveTable();
            SignedInApp.await(() -> {
                StorageRecord item = MediaMetadataUtils.findItemByName("IMG_0007.jpg", gallery);
                return item != null && item.getLong(item.getColumnIndex("upload_content_status")) == 2L;
            }, "the device picture backed up");

            ExpandPhoneActivity screen = ScreenRoute.<ExpandPhoneActivity>open(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID, null).get();
            SignedInApp.await(() -> screen.findViewById(R.id.expandphone_clear_button).getVisibility() == View.VISIBLE,
                    "the freeable space");
            assertEquals("1 items already safe in Zefiro can be removed from this phone to free 0.0 KB.",
                    ((TextView) screen.findViewById(R.id.expandphone_clear_txt)).getText().toString());
        }
    }
}
