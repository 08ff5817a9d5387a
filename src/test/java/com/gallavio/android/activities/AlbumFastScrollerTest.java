/*
 * Uploads 25 pictures and joins their ids into one album, then opens the album through the sync
 * manager. It waits until the grid has all 25 items and at least one child view. It reads the
 * window positions of the handle and of the scroller around the bar, and drags from the handle's
 * centre to the scroller's vertical middle. Last, it checks where the grid and the handle ended
 * up.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.Finger;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An album of 25 pictures, on a phone's screen: the fast scroller's handle, dragged through the window
 * from its place to the middle of its bar, takes the grid there and stays there with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AlbumFastScrollerTest {

    @Test
    public void theHandleDraggedToTheMiddleTakesTheGridThere() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumscroll")) {
            // Ids are joined with commas and no leading comma (i == 0 appends ""), giving for
            // example "11,12,13"; the third byte varies with i, so each upload has different
            // bytes, and i < 25 fits in a byte.
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < 25; i++) {
                items.append(i == 0 ? "" : ",").append(app.upload("picture", "p" + i + ".jpg", "image/jpeg", new byte[] {1, 2, (byte) i}));
            }
            Label label = Albums.synced(app, "Trip", items.toString());
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(label, false);
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            RecyclerView grid = screen.findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> grid.getAdapter().getItemCount() == 25 && grid.getChildCount() > 0, "the album's thumbnails");
            View handle = screen.findViewById(R.id.scroll_handle);
            // The bar's parent is measured, not the bar itself, so the drag target is the middle
            // of the whole scroller container.
            View scroller = (View) screen.findViewById(R.id.scroll_bar).getParent();
            int[] at = new int[2];
            handle.getLocationInWindow(at);
            int[] bar = new int[2];
            scroller.getLocationInWindow(bar);

            // Drag coordinates are in window space, matching getLocationInWindow; the finger
            // starts at the handle's centre and ends at the scroller's top plus half its height.
            Finger.drag(screen, at[0] + handle.getWidth() / 2f, at[1] + handle.getHeight() / 2f, bar[1] + scroller.getHeight() / 2f);

            // A staggered grid reports one first-visible position per span; only the first span's
            // value is checked.
            int[] first = ((StaggeredGridLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPositions(null);
            int[] now = new int[2];
            handle.getLocationInWindow(now);
            assertTrue("the grid's first picture shown: " + first[0], first[0] >= 6);
            // The handle's top must sit below the scroller's first quarter, so a handle that went
            // back to the top after the drag fails here.
            assertTrue("the handle at " + now[1], now[1] > bar[1] + scroller.getHeight() / 4);
        }
    }
}
