package com.gallavio.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.view.ActionMode;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Two pictures selected in the gallery grid can be made a story ("Play montage") or a collage
 * ("View collage"): each starts the RealTimes SDK, whose licence check refuses here (no key is
 * valid), and the user is told.
 */
@RunWith(RobolectricTestRunner.class)
public class GridStoryAndCollageTest {

    @Test
    public void twoSelectedPicturesCanBeMadeAStoryOrACollage() throws Exception {
        GalleryChronologicalView view = GalleryGrid.ofTwoPicturesOnPremium("maker"); // montages are the premium plan's
        ActionMode mode = GalleryGrid.select(view, 2);
        assertEquals(2, view.getPresenter().getSelectedCount());
        assertTrue(mode.getMenu().findItem(R.id.menuid_multiselect_playmontage).isVisible());
        assertTrue(mode.getMenu().findItem(R.id.menuid_multiselect_viewcollage).isVisible());

        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_viewcollage, 0);
        String collageRefused = RuntimeEnvironment.getApplication().getString(R.string.collage_create_error);
        SignedInApp.await(() -> collageRefused.equals(ShadowToast.getTextOfLatestToast()), "the collage's refusal");

        mode = GalleryGrid.select(view, 2);
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_playmontage, 0);
        String storyRefused = RuntimeEnvironment.getApplication().getString(R.string.montage_play_error);
        SignedInApp.await(() -> storyRefused.equals(ShadowToast.getTextOfLatestToast()), "the story's refusal");
    }
}
