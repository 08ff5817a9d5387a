/*
 * Puts four JPEGs in a fake media store's Camera folder, then signs in on mobile data with the
 * terms accepted, the email settled, backup chosen and the bandwidth saver set to wait for Wi-Fi,
 * and runs one media sync. It opens the selective upload screen for source 2048, enters the Camera
 * folder, selects its first two pictures, taps the action mode's Upload and confirms with the
 * dialog's Continue. The server must then answer for exactly the two picked names and not the
 * other two.
 */
package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.mediatype.NativeFolderThumbnailView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;
import com.gallavio.zefiro.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import mediasync.MediaSyncRunner;

/**
 * The gallery's selective upload over mobile data: with the backup waiting for Wi-Fi, the pictures
 * picked on the upload screen and uploaded (Upload, then Continue over the mobile network) go up at
 * once; the others wait for Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class GalleryUploadOverMobileDataTest {

    /**
     * The four names must stay distinct, since the final check tells picked from unpicked pictures
     * by name alone.
     */
    private static final String[] PICTURES = {"a.jpg", "b.jpg", "c.jpg", "d.jpg"};

    @Test
    public void thePickedPicturesGoUpAtOnceTheOthersWaitForWifi() throws Exception {
        SignedInApp.startWorkManager();
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : PICTURES) {
            // The shared helper writes a 40 by 30 JPEG into the app's files directory and adds it
            // under the given folder, with one fixed timestamp for all four.
            SelectiveUploadGalleryFragmentTest.devicePicture(store, name, "Camera");
        }
        try (SignedInApp app = SignedInApp.signIn("mobile")) { // the device is on mobile data
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            StandardBackup.chosen();
            app.controller().getConfiguration().setBandwidthSaverStatus(1); // the backup waits for Wi-Fi
            new MediaSyncRunner(RuntimeEnvironment.getApplication()).run();
            Controller.getInstance().getSyncManager().showScreenForItem(Controller.ScreenID.SELECTIVE_UPLOAD_SCREEN_ID,
                    Controller.getInstance().getConnector().getSourceById(2048));
            AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) ScreenRoute.start(ScreenRoute.awaitNextStarted()).get();
            SelectiveUploadGalleryFragment fragment = (SelectiveUploadGalleryFragment)
                    screen.getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            RecyclerView grid = fragment.getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> SelectiveUploadGalleryFragmentTest.folder(grid, "Camera") != null, "the pictures' folder");
            SelectiveUploadGalleryFragmentTest.folder(grid, "Camera").performClick();
            // Four children, with the first not a folder thumbnail, mean the grid has switched
            // from the folder list to the Camera folder's pictures.
            SignedInApp.await(() -> grid.getChildCount() == 4 && !(grid.getChildAt(0) instanceof NativeFolderThumbnailView),
                    "the folder's pictures");

            // Two pictures picked and uploaded; over mobile data the user continues.
            List<String> picked = new ArrayList<>();
            // The names are read from each thumbnail's record before it is clicked, so the test
            // does not depend on which two pictures the grid happens to place first.
            for (int i = 0; i < 2; i++) {
                StorageRecord item = ((MediaBaseThumbnailView) grid.getChildAt(i)).getItem();
                picked.add(item.getString(item.getFieldIndex("name")));
                grid.getChildAt(i).performClick();
            }
            // Draining the main looper lets the selection reach the action mode before its Upload
            // item is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            MenuItem upload = screen.getActionMode().getMenu().findItem(R.id.menuid_selectiveupload_upload);
            assertTrue(upload.isVisible());
            screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
            // Idling again lets the dialog appear, so ShadowDialog.getLatestDialog returns it, and
            // its Continue accepts the upload over mobile data.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ShownText.clickableAncestor(ShownText.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "Continue")).performClick();

            // Uploads run asynchronously, so the test polls for the picked pictures before the
            // one-shot checks below.
            SignedInApp.await(() -> ServerInput.answers(app, "media?action=get", picked.get(0))
                    && ServerInput.answers(app, "media?action=get", picked.get(1)), "the picked pictures on the server");
            for (String name : PICTURES) { // the others wait for Wi-Fi
                // Asserting equality for each name checks both directions: every picked name is on
                // the server and every unpicked one is not, at this moment. The failure message is
                // the name.
                assertEquals(name, picked.contains(name), ServerInput.answers(app, "media?action=get", name));
            }
        }
    }
}
