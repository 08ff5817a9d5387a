/*
 * Fills a fake media store with 30 small JPEGs, signs a user in with device backup chosen, and
 * waits for the gallery grid to hold all 30 items and lay out its first thumbnails. The last
 * picture must start off screen; upward drags then scroll until it has a view holder and the grid
 * cannot scroll further down.
 */
package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.Finger;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.StandardBackup;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The gallery tab's mosaic of 30 pictures, on a phone's screen, shows the first few; a finger's drags
 * up over the grid bring its last pictures into view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GalleryDragTest {

    @Test
    public void dragsReachTheLastPictures() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        for (int i = 0; i < 30; i++) {
            File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                // A 40 by 30 bitmap compressed at quality 90 gives each file real JPEG content for
                // the store to list.
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Each picture's time is 60,000 ms (one minute) after the one before, so p0 sits at
            // the base value and p29 at the base plus 1,740,000.
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L + i * 60_000L);
        }
        try (SignedInApp app = SignedInApp.signIn("dragger")) {
            StandardBackup.chosen(); // the user has chosen to back up the device
            GalleryChronologicalView gallery = GalleryGrid.shown(30);
            RecyclerView grid = gallery.getView().findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> grid.getAdapter().getItemCount() == 30 && grid.getChildCount() > 0,
                    "the first thumbnails laid out");
            // Adapter positions are zero-based, so 29 is the 30th picture.
            int last = 29;
            assertNull(grid.findViewHolderForAdapterPosition(last)); // not all fit on the screen

            // At most 10 drags are made. The loop ends early once the last picture has a view
            // holder and canScrollVertically(1) reports no more content below, the same two
            // conditions asserted after it.
            for (int i = 0; i < 10 && (grid.findViewHolderForAdapterPosition(last) == null
                    || grid.canScrollVertically(1)); i++) {
                Finger.dragUp(gallery.requireActivity(), grid);
            }
            assertNotNull(grid.findViewHolderForAdapterPosition(last));
            assertFalse(grid.canScrollVertically(1)); // at the end
        }
    }
}
