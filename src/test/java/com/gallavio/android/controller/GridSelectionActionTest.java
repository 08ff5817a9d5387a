package com.gallavio.android.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SubMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.source.media.gallery.GalleryChronologicalView;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FakeMediaStore;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Selecting in the gallery grid (AndroidFullSourceViewController): a long press selects a picture
 * and starts the selection mode; with both pictures selected its Share offers the share choices;
 * its delete action deletes the selected picture only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridSelectionActionTest {

    @Test
    public void deleteInSelectionModeDeletesTheSelectedPictureOnly() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : new String[] {"a.jpg", "b.jpg"}) {
            File jpeg = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg, "image/jpeg", 1_600_000_000_000L);
        }
        try (SignedInApp app = SignedInApp.signIn("picker")) {
            FragmentActivity main = (FragmentActivity) ScreenRoute.open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            GalleryChronologicalView gallery = null;
            for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof GalleryChronologicalView) {
                        gallery = (GalleryChronologicalView) page;
                    }
                }
            }
            GalleryChronologicalView view = gallery;
            SignedInApp.await(() -> view.getPresenter().getItemCount() == 2, "the two pictures");
            RecyclerView grid = view.getView().findViewById(R.id.fullsource_gridview);
            grid.measure(1080, 1920);
            grid.layout(0, 0, 1080, 1920);

            grid.getChildAt(0).performLongClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            ActionMode mode = view.getPresenter().getDataSource();
            assertNotNull(mode);
            assertEquals(1, view.getPresenter().getSelectedCount());
            grid.getChildAt(1).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, view.getPresenter().getSelectedCount());
            mode.getMenu().performIdentifierAction(R.id.menuid_share, 0);
            SubMenu share = mode.getMenu().findItem(R.id.menuid_share).getSubMenu();
            assertNotNull(share.findItem(R.id.menuid_share_via));
            assertNotNull(share.findItem(R.id.menuid_get_link));
            grid.getChildAt(1).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, view.getPresenter().getSelectedCount());
            String selected = MediaMetadataUtils.getName(MediaMetadataUtils.getItemByKey(
                    view.getPresenter().getSelectedItemIds().iterator().next(),
                    Controller.getInstance().getConnector().getSourceById(2048).getActiveTable()));
            android.app.Dialog shown = ShadowDialog.getLatestDialog(); // e.g. the main screen's permission prompt
            mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_delete, 0);
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() != shown
                    && ShadowDialog.getLatestDialog() instanceof AlertDialog, "the delete prompt");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            SignedInApp.await(() -> names().size() == 1, "one picture left");
            assertFalse(names().contains(selected)); // the other one stays
        }
    }

    private static java.util.List<String> names() {
        try {
            return SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable(), "name");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
