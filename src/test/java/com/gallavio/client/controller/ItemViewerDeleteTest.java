package com.gallavio.client.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.zefiro.R;
import org.robolectric.shadows.ShadowDialog;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.SignedInApp;

import app.mediametadata.MediaMetadataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Deleting a picture from the item viewer the gallery opens (AndroidDisplayManager.showPreviewer,
 * OpenItemScreenController.requestDelete): after the prompt is confirmed the item is gone from the
 * local library and from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewerDeleteTest {

    @Test
    public void deleteFromTheViewerRemovesTheItemHereAndOnTheServer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("viewer")) {
            Long id = CloudPictures.listed(app, "beach.jpg", new byte[] {1, 2, 3});
            RefreshablePlugin gallery = CloudPictures.gallery(app);
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().showPreviewer(gallery, new SingleItemQueryResultProvider(id, 2048), 0, null, null);
            Intent intent = ScreenRoute.awaitNextStarted();
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(intent).get();
            shadowOf(viewer).clickMenuItem(R.id.menuid_delete);
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), "the delete prompt");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable()) == null, "the item gone here");
            SignedInApp.await(() -> serverLists(app, "beach.jpg") == false, "the item gone from the server");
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
