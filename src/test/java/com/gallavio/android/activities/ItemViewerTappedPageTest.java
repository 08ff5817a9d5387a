/*
 * Puts two small JPEGs in a fake media store, opens the home screen, taps the timeline's last
 * thumbnail and checks where the viewer's pager opens. The gallery fragment is found by walking
 * each top fragment's child fragments. Before tapping, the test waits for the presenter to count
 * two items and then for the grid to lay out two children. After the tap it starts the recorded
 * viewer activity. It then compares the pager's current page with the viewer presenter's current
 * item and with the item's name in the viewer's table.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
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
import org.robolectric.annotation.Config;

/**
 * The gallery's timeline, laid out on a phone's screen (1233x2673 px), shows its pictures' thumbnails;
 * the viewer's pager opens on the picture tapped (the row the viewer's query seeks to, whatever its
 * order), the item the viewer's controller shows; the other picture is a page beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ItemViewerTappedPageTest {

    @Test
    public void thePagerOpensOnTheTappedPicture() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : new String[] {"first.jpg", "second.jpg"}) {
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Dates differ by name length: "first.jpg" has 9 characters and gets
            // 1_600_000_540_000, while "second.jpg" has 10 and gets 1_600_000_600_000, so
            // first.jpg is one minute older.
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, "image/jpeg", 1_600_000_000_000L + name.length() * 60_000L);
        }
        try (SignedInApp app = SignedInApp.signIn("tapper")) {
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
            // The lambdas below may capture only an effectively final variable, and gallery is
            // reassigned in the loop, so it is copied here. If no gallery fragment was found, this
            // is null and the wait fails on it.
            GalleryChronologicalView timeline = gallery;
            SignedInApp.await(() -> timeline.getPresenter().getItemCount() == 2, "both pictures in the gallery");
            // Runs the main looper's pending tasks so that the grid picks up both items before the
            // layout wait.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            RecyclerView grid = gallery.getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> grid.getChildCount() == 2, "both thumbnails laid out");
            // A height over 1000 px shows the grid was laid out at the configured phone size, not
            // at zero height.
            assertTrue(grid.getHeight() > 1000);

            // Drops activities recorded so far, so awaitNextStarted returns the one the tap
            // starts.
            ScreenRoute.forgetStarted();
            // The last laid-out child is the bottom of a newest-first timeline, which is the older
            // picture, first.jpg.
            grid.getChildAt(grid.getChildCount() - 1).performClick();
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();

            SourceHolderViewPager pager = viewer.findViewById(R.id.openitem_pager);
            // Both pictures are in the adapter, so the untapped one is a neighbouring page, not
            // left out.
            assertEquals(2, pager.getAdapter().getCount());
            Long shown = pager.getCurrentSourceHolderFragment().getItemId2();
            assertEquals(viewer.presenter.getCurrentItemId(), shown);
            // the timeline lists the newest first: the last one is the older picture
            assertEquals("first.jpg", MediaMetadataUtils.getName(
                    MediaMetadataUtils.getItemByKey(shown, viewer.refreshablePlugin.getActiveTable())));
        }
    }
}
