package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.mediatype.NativeFolderThumbnailView;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.PickedDocuments;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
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
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The gallery's selective upload: the selective upload screen the Gallery's Upload opens shows its
 * SelectiveUploadGalleryFragment, whose grid lists the folders of the device's pictures, each with
 * its number of pictures, and stays still; a folder tapped shows its pictures, two picked there and
 * uploaded go up, and the Back key returns from a folder to the folders, as the up arrow does.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class SelectiveUploadGalleryFragmentTest {

    @Test
    public void listsTheDevicesPicturesForUpload() throws Exception {
        SignedInApp.startWorkManager();
        FakeMediaStore store = FakeMediaStore.install();
        devicePicture(store, "beach.jpg", "Camera");
        devicePicture(store, "receipt.jpg", "Screenshots");
        devicePicture(store, "map.jpg", "Download");
        devicePicture(store, "ticket.jpg", "Download");
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            PickedDocuments.acceptTerms(app);
            app.controller().getConfiguration().setEmailRequestPending(false);
            StandardBackup.chosen(); // the user has chosen to back up the device
            app.controller().getConfiguration().setBandwidthSaverStatus(1); // the backup waits for Wi-Fi
            // From the app's start: the Gallery's menu, Upload.
            FragmentActivity main = ScreenRoute.openMainScreen();
            SignedInApp.await(() -> GalleryGrid.of(main).getPresenter().getItemCount() == 4, "the gallery's pictures");
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            assertTrue(ScreenMenu.choose(main, R.id.menuid_fullsource_upload));
            AndroidSelectiveUploadScreen screen = (AndroidSelectiveUploadScreen) ScreenRoute.start(ScreenRoute.awaitNextStarted()).get();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertNull(ScreenMenu.shown(screen, R.id.menuid_viewconnection)); // no service's grid
            assertNull(ScreenMenu.shown(screen, R.id.menuid_layout)); // the grid keeps one layout

            SelectiveUploadGalleryFragment fragment = (SelectiveUploadGalleryFragment)
                    screen.getSupportFragmentManager().findFragmentById(R.id.common_fragmentcontainer);
            RecyclerView grid = fragment.getView().findViewById(R.id.fullsource_gridview);
            // The screen opens on the device's folders: the pictures' folders are shown, each
            // with its number of pictures.
            SignedInApp.await(() -> folder(grid, "Screenshots") != null && folder(grid, "Download") != null,
                    "the pictures' folders");
            assertEquals(3, grid.getAdapter().getItemCount());
            SignedInApp.await(() -> !count(grid, "Download").isEmpty() && !count(grid, "Camera").isEmpty()
                    && !count(grid, "Screenshots").isEmpty(), "the folders' counts");
            assertEquals("2", count(grid, "Download"));
            assertEquals("1", count(grid, "Camera"));
            assertEquals("1", count(grid, "Screenshots"));
            awaitStill(grid, "the folder list to stay still");

            // A folder tapped shows its picture; back up, the other folder tapped shows its own.
            folder(grid, "Camera").performClick();
            awaitPicture(grid, "beach.jpg");
            // Up, the arrow the screen's toolbar shows.
            Toolbar toolbar = screen.findViewById(R.id.toolbar);
            java.util.ArrayList<View> up = new java.util.ArrayList<>();
            toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            up.get(0).performClick();
            SignedInApp.await(() -> folder(grid, "Screenshots") != null, "the folders again");
            folder(grid, "Screenshots").performClick();
            awaitPicture(grid, "receipt.jpg");

            // Back pressed as the window gets it: the screen stays and shows the folders again.
            View window = screen.getWindow().getDecorView();
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertFalse(screen.isFinishing());
            SignedInApp.await(() -> folder(grid, "Camera") != null, "the folders after Back");

            // Two pictures picked in a folder and uploaded (Upload, Continue over mobile data) go
            // up; the others wait for Wi-Fi.
            folder(grid, "Download").performClick();
            SignedInApp.await(() -> grid.getChildCount() == 2 && !(grid.getChildAt(0) instanceof NativeFolderThumbnailView),
                    "the folder's two pictures");
            awaitStill(grid, "the folder's pictures to stay still");
            for (int i = 0; i < 2; i++) {
                grid.getChildAt(i).performClick();
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(screen.getActionMode().getMenu().findItem(R.id.menuid_selectiveupload_upload).isVisible());
            screen.getActionMode().getMenu().performIdentifierAction(R.id.menuid_selectiveupload_upload, 0);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ShownText.clickableAncestor(ShownText.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "Continue")).performClick();
            SignedInApp.await(() -> ServerInput.answers(app, "media?action=get", "map.jpg")
                    && ServerInput.answers(app, "media?action=get", "ticket.jpg"), "the picked pictures on the server");
            assertFalse(ServerInput.answers(app, "media?action=get", "beach.jpg"));
        }
    }

    /** Waits until the grid's items have not changed for a second: the screen no longer reloads them. */
    private static void awaitStill(RecyclerView grid, String what) throws InterruptedException {
        long[] changed = {System.currentTimeMillis()};
        RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changed[0] = System.currentTimeMillis();
            }
        };
        grid.getAdapter().registerAdapterDataObserver(observer);
        SignedInApp.await(() -> System.currentTimeMillis() - changed[0] > 1000, what);
        grid.getAdapter().unregisterAdapterDataObserver(observer);
    }

    /** A JPEG in the device's media store, in that folder. */
    static void devicePicture(FakeMediaStore store, String name, String folder) throws Exception {
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L, folder);
    }

    /** The number of pictures the folder of that name shows. */
    private static String count(RecyclerView grid, String name) {
        TextView counter = folder(grid, name).findViewById(R.id.native_folder_files_counter);
        return counter.getText().toString();
    }

    /** The folder of that name the grid shows, or null. */
    static View folder(RecyclerView grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child instanceof NativeFolderThumbnailView && ShownText.withText(child, name) != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until the grid shows exactly one picture, of that name. */
    private static void awaitPicture(RecyclerView grid, String name) throws InterruptedException {
        SignedInApp.await(() -> {
            if (grid.getChildCount() != 1 || grid.getChildAt(0) instanceof NativeFolderThumbnailView) {
                return false;
            }
            StorageRecord item = ((MediaBaseThumbnailView) grid.getChildAt(0)).getItem();
            return item != null && name.equals(item.getString(item.getFieldIndex("name")));
        }, "the folder's picture " + name);
    }
}
