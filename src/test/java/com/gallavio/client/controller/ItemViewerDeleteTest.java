package com.gallavio.client.controller;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.zefiro.R;
import org.robolectric.shadows.ShadowDialog;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import app.mediametadata.MediaMetadataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Deleting a picture from the item viewer the gallery opens (AndroidDisplayManager.showPreviewer,
 * OpenItemScreenController.requestDelete): after the prompt is confirmed the picture shown (here
 * the one swiped to) is gone from the local library and from the server, and the other stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewerDeleteTest {

    @Test
    public void deleteFromTheViewerRemovesTheItemHereAndOnTheServer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("viewer")) {
            Long beach = CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3});
            Long id = CloudPictures.listed(app, "dunes.jpg", new byte[] {4, 5, 6});
            RefreshablePlugin gallery = CloudPictures.gallery(app);
            AndroidOpenItemScreen viewer = CloudPictures.openViewer(app, beach);
            CloudPictures.swipeToOtherPage(viewer);
            shadowOf(viewer).clickMenuItem(R.id.menuid_delete);
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), "the delete prompt");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable()) == null, "the item gone here");
            SignedInApp.await(() -> serverLists(app, "dunes.jpg") == false, "the item gone from the server");
            assertNotNull(MediaMetadataUtils.getItemByKey(beach, gallery.getActiveTable()));
            assertTrue(serverLists(app, "beach.jpg"));
        }
    }

    private static boolean serverLists(SignedInApp app, String name) {
        try {
            return app.get("media?action=get").contains(name);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
