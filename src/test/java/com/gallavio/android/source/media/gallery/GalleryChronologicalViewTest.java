package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.mediatype.picture.PictureDimensionThumbnail;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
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
import org.robolectric.shadows.ShadowApplication;

/**
 * The gallery's timeline: the main screen scans the device's media on start and its gallery tab,
 * GalleryChronologicalView, lists the device's pictures; its Layout item changes the grid's layout;
 * a tapped picture opens in the item screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryChronologicalViewTest {

    @Test
    public void theMainScreensGalleryListsTheDevicesPictures() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            StandardBackup.chosen(); // the user has chosen to back up the device
            FragmentActivity main = (FragmentActivity) ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            GalleryChronologicalView gallery = null;
            for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof GalleryChronologicalView) {
                        gallery = (GalleryChronologicalView) page;
                    }
                }
            }
            assertNotNull(gallery);
            // The scan runs off the main thread; the timeline reloads when it has imported.
            long end = System.currentTimeMillis() + SignedInApp.PATIENCE_MS;
            while (gallery.getPresenter().getItemCount() == 0 && System.currentTimeMillis() < end) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, gallery.getPresenter().getItemCount());
            RecyclerView grid = gallery.getView().findViewById(R.id.fullsource_gridview);
            assertEquals(1, grid.getAdapter().getItemCount());

            // The picture's thumbnail (the picture media type's view) opens the item's screen.
            grid.measure(1080, 1920);
            grid.layout(0, 0, 1080, 1920);
            assertTrue(grid.getChildAt(0) instanceof PictureDimensionThumbnail);
            ShadowApplication started = Shadows.shadowOf(RuntimeEnvironment.getApplication());
            while (started.getNextStartedActivity() != null) {
                // screens the main screen itself started
            }
            grid.getChildAt(0).performClick();
            Intent opened = started.getNextStartedActivity();
            assertEquals(AndroidOpenCollectionScreen.class.getName(), opened.getComponent().getClassName());
            assertEquals(2048, opened.getIntExtra("REFRESHABLE_PLUGIN_ID_PARAM", 0));

            // Its Layout item lays the grid out in the next layout at each press (the gallery's Mosaic,
            // then List, then Grid), still showing the picture.
            assertTrue(layout(gallery) instanceof StaggeredGridLayoutManager);
            assertEquals("Layout", ScreenMenu.shown(main, R.id.menuid_layout).getTitle().toString());
            assertTrue(ScreenMenu.choose(main, R.id.menuid_layout));
            assertEquals(LinearLayoutManager.class, layout(gallery).getClass());
            assertTrue(ScreenMenu.choose(main, R.id.menuid_layout));
            assertEquals(GridLayoutManager.class, layout(gallery).getClass());
            GalleryChronologicalView shown = gallery;
            SignedInApp.await(() -> ((RecyclerView) shown.getView().findViewById(R.id.fullsource_gridview))
                    .getAdapter().getItemCount() == 1, "the picture in the new layout");
        }
    }

    private static RecyclerView.LayoutManager layout(GalleryChronologicalView gallery) {
        return ((RecyclerView) gallery.getView().findViewById(R.id.fullsource_gridview)).getLayoutManager();
    }
}
