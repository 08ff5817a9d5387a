/*
 * Builds a gallery grid of two pictures and enters selection mode from the gallery's menu. It then
 * runs Select all and Select none, and selects both pictures again to inspect the Share submenu.
 * Finally it taps one picture to deselect it and deletes the remaining selection through its
 * confirmation dialog. Source 2048's active table is the shared state: the selected item's name is
 * looked up there before deleting, and names() reads its rows afterwards.
 */
package com.gallavio.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.GalleryGrid;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Selecting in the gallery grid (AndroidFullSourceViewController): Select, in the gallery's menu,
 * starts the selection mode with its bar prepared for no picture picked (Select all only); its
 * Select all selects every picture, then Select none clears them; with both pictures selected its
 * Share offers the share choices (shown there only); its delete action deletes the selected
 * picture only.
 */
@RunWith(RobolectricTestRunner.class)
public class GridSelectionActionTest {

    @Test
    public void deleteInSelectionModeDeletesTheSelectedPictureOnly() throws Exception {
        GalleryChronologicalView view = GalleryGrid.ofTwoPictures("picker");
        // Entering selection mode only after both pictures are listed keeps the bar from being
        // judged against a half-loaded grid.
        SignedInApp.await(() -> view.getPresenter().getItemCount() == 2, "the two pictures listed"); // not reloading
        assertTrue(ScreenMenu.choose(view.getActivity(), R.id.menuid_enter_multiselect));
        // The presenter's getDataSource returns the running ActionMode here, and its menu is the
        // selection bar.
        ActionMode mode = view.getPresenter().getDataSource();
        // With nothing picked, Select all is the only item the bar shows.
        assertEquals(List.of("Select all"), GalleryGrid.shownInBar(mode));
        SignedInApp.await(() -> view.getPresenter().getItemCount() == 2, "the two pictures listed"); // not reloading
        // tap fails first if the item is hidden, so this also checks that Select all is visible.
        tap(mode, R.id.menuid_multiselect_selectall);
        assertEquals(2, view.getPresenter().getSelectedCount());
        tap(mode, R.id.menuid_multiselect_selectnone);
        assertEquals(0, view.getPresenter().getSelectedCount());

        SignedInApp.await(() -> view.getPresenter().getItemCount() == 2, "the two pictures listed");
        // Selecting two pictures again gives a fresh ActionMode, which replaces the one used
        // above.
        mode = GalleryGrid.select(view, 2);
        assertNotNull(mode);
        assertEquals(2, view.getPresenter().getSelectedCount());
        // Performing Share opens its submenu, so Share via and Get link are looked up in that
        // submenu.
        mode.getMenu().performIdentifierAction(R.id.menuid_share, 0);
        SubMenu share = mode.getMenu().findItem(R.id.menuid_share).getSubMenu();
        assertNotNull(share.findItem(R.id.menuid_share_via));
        assertNotNull(share.findItem(R.id.menuid_get_link));
        // Checks every top-level item of the bar, so the two share choices appear only inside the
        // submenu.
        for (int i = 0; i < mode.getMenu().size(); i++) { // nor beside Share
            assertFalse(List.of(R.id.menuid_share_via, R.id.menuid_get_link).contains(mode.getMenu().getItem(i).getItemId()));
        }
        // Tapping an already selected picture deselects it, so the count drops from 2 to 1.
        GalleryGrid.tapAt(view, 1);
        assertEquals(1, view.getPresenter().getSelectedCount());
        // The name of the one remaining selected item is taken from its row before deleting, since
        // the row is gone afterwards.
        String selected = MediaMetadataUtils.getName(MediaMetadataUtils.getItemByKey(
                view.getPresenter().getSelectedItemIds().iterator().next(),
                Controller.getInstance().getConnector().getSourceById(2048).getActiveTable()));
        android.app.Dialog shown = ShadowDialog.getLatestDialog(); // e.g. the main screen's permission prompt
        // The wait below needs a dialog different from the one remembered above, so an older
        // prompt cannot pass for the delete prompt.
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_delete, 0);
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != shown
                && ShadowDialog.getLatestDialog() instanceof AlertDialog, "the delete prompt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The table should drop from two rows to one once the positive button is confirmed.
        SignedInApp.await(() -> names().size() == 1, "one picture left");
        assertFalse(names().contains(selected)); // the other one stays
    }

    /** Taps the item the selection mode's menu shows. */
    private static void tap(ActionMode mode, int itemId) {
        // findItem returns null for an id the menu lacks, which would fail on the next line with a
        // NullPointerException.
        MenuItem item = mode.getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        mode.getMenu().performIdentifierAction(itemId, 0);
        // Idling the main looper runs the action's posted work, so selection counts read right
        // after tap are up to date.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the name column of source 2048's active table, and rethrows any exception as an
     * unchecked IllegalStateException so callers need not declare it.
     */
    private static java.util.List<String> names() {
        try {
            return SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable(), "name");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
