/*
 * Uploads one picture, puts it in a synced album and opens the album through the sync manager. It
 * finds the grid fragment and waits for one item whose thumbnail is bound to a click listener. It
 * taps that thumbnail and starts the viewer from the captured intent, then reads the album id and
 * name held by the pager's current page.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.client.source.Label;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * A picture tapped in an album opens in the item viewer on a page that belongs to that album
 * (LabelPreviewPagerAdapter): the album the page's album actions (cover, add to album, shared by)
 * work on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumItemPageTest {

    @Test
    public void aPictureOpenedFromAnAlbumKnowsItsAlbum() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumpage")) {
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            Label album = Albums.synced(app, "Trip", item);

            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(album, false);
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            // The loop keeps the last matching fragment; if none matches, grid stays null and the
            // await on albumGrid throws a NullPointerException.
            AbstractFullSourceView grid = null;
            for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
                if (page instanceof AbstractFullSourceView) {
                    grid = (AbstractFullSourceView) page;
                }
            }
            // grid is reassigned in the loop, so it is not effectively final; this copy lets the
            // lambdas capture it.
            AbstractFullSourceView albumGrid = grid;
            SignedInApp.await(() -> albumGrid.getPresenter().getItemCount() == 1, "the album's picture");
            RecyclerView list = albumGrid.getView().findViewById(R.id.fullsource_gridview);
            // Each read goes through laidOut, which first drains the main looper;
            // hasOnClickListeners waits until the adapter has bound the row's click handler, not
            // only created the view.
            SignedInApp.await(() -> laidOut(list).getChildAt(0) != null
                    && laidOut(list).getChildAt(list.getChildCount() - 1).hasOnClickListeners(), "the thumbnail");
            // Recorded starts are cleared again so the next awaited intent is the one the tap
            // starts, not the album screen's.
            ScreenRoute.forgetStarted();
            laidOut(list).getChildAt(list.getChildCount() - 1).performClick();
            Intent open = ScreenRoute.awaitNextStarted();
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(open).get();
            // Draining the main looper lets the pager create its pages before the current fragment
            // is read.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            SourceHolderFragment page = ((SourceHolderViewPager) viewer.findViewById(R.id.openitem_pager))
                    .getCurrentSourceHolderFragment();
            assertEquals(album.getId(), page.getLabelId());
            assertEquals("Trip", page.getLabel().getName());
        }
    }

    /** The grid after the screen's own layout pass. */
    private static RecyclerView laidOut(RecyclerView list) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list;
    }
}
