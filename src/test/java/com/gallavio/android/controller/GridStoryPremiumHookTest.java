package com.gallavio.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.view.ActionMode;

import com.gallavio.android.activities.AndroidPromotedPlanScreen;
import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On the free plan the story of two pictures selected in the gallery grid (montages, a feature of the
 * premium plan) is offered with the premium label; choosing it opens the promoted plan.
 */
@RunWith(RobolectricTestRunner.class)
public class GridStoryPremiumHookTest {

    @Test
    public void onTheFreePlanTheStoryIsOfferedByThePromotedPlan() throws Exception {
        GalleryChronologicalView view = GalleryGrid.ofTwoPictures("free");
        ActionMode mode = GalleryGrid.select(view, 2);
        android.view.MenuItem hook = mode.getMenu().findItem(R.id.menuid_multiselect_playmontage_premium_hook);
        assertTrue(hook.isVisible());
        assertFalse(mode.getMenu().findItem(R.id.menuid_multiselect_playmontage).isVisible());
        assertTrue(hook.getTitle().toString(), hook.getTitle().toString().contains("Montage"));

        ScreenRoute.forgetStarted();
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_playmontage_premium_hook, 0);
        assertEquals(AndroidPromotedPlanScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
    }
}
