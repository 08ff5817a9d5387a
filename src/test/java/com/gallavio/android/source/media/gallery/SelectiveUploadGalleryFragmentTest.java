package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.mediatype.NativeFolderThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.sync.refresh.RefreshablePlugin;
import mediasync.MediaSyncRunner;

/**
 * The gallery's selective upload: the selective upload screen the app opens for the gallery
 * source shows its SelectiveUploadGalleryFragment, whose grid lists the folders of the device's
 * pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectiveUploadGalleryFragmentTest {

    @Test
    public void listsTheDevicesPicturesForUpload() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            StandardBackup.chosen(); // the user has chosen to back up the device
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            RefreshablePlugin gallery = Controller.getInstance().getConnector().getSourceById(2048);
            Controller.getInstance().getSyncManager().showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID, gallery);
            FragmentActivity screen = (FragmentActivity) ScreenRoute.start(ScreenRoute.awaitNextStarted()).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            SelectiveUploadGalleryFragment fragment = (SelectiveUploadGalleryFragment)
                    screen.getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            RecyclerView grid = fragment.getView().findViewById(R.id.fullsource_gridview);
            // The screen opens on the device's folders: the picture's folder is shown.
            SignedInApp.await(() -> ShownText.find(grid, NativeFolderThumbnailView.class) != null, "the picture's folder");
            assertEquals(1, grid.getAdapter().getItemCount());
        }
    }
}
