package com.gallavio.android.source.media.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import uk.co.markormesher.android_fab.FloatingActionButton;

/**
 * The gallery tab's button (GalleryChronologicalView's FAB): on the premium plan it opens its menu,
 * whose Collage starts a selection mode; the pictures tapped are selected and its Next makes them a
 * collage, which the RealTimes SDK's licence check refuses here, and the user is told.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryFabTest {

    @Test
    public void theButtonsCollageSelectsPicturesAndNextMakesThem() throws Exception {
        GalleryChronologicalView view = GalleryGrid.ofTwoPicturesOnPremium("fab"); // collages are the premium plan's
        FloatingActionButton fab = view.requireActivity().findViewById(R.id.floating_action_button);
        SignedInApp.await(fab::isShown, "the gallery's button");
        SignedInApp.await(() -> { // the button opens its menu once the plan's features are known
            if (!fab.isSpeedDialMenuOpen()) {
                fab.getCardView().performClick();
            }
            return fab.isSpeedDialMenuOpen();
        }, "the button's menu");
        String collage = RuntimeEnvironment.getApplication().getString(R.string.menu_item_play_collage);
        ShownText.clickableAncestor(ShownText.withText(fab, collage)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        ActionMode mode = view.getPresenter().getDataSource();
        RecyclerView grid = view.getView().findViewById(R.id.fullsource_gridview);
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.getPresenter().getSelectedCount());
        MenuItem next = mode.getMenu().findItem(R.id.menuid_fab_multiselect_next);
        assertTrue(next.isVisible());
        mode.getMenu().performIdentifierAction(R.id.menuid_fab_multiselect_next, 0);
        String refused = RuntimeEnvironment.getApplication().getString(R.string.collage_create_error);
        SignedInApp.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), "the collage's refusal");
    }
}
