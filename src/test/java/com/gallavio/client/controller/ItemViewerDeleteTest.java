/*
 * Two pictures are listed in the cloud gallery, and the viewer opens on one and swipes to the
 * other. Delete is confirmed in the bar's prompt, and the test then waits for the swiped-to item
 * to leave the local table and the server listing. It checks the server trash and that the first
 * picture survives in both places. It then checks the pager shrinks to the survivor and that Share
 * streams exactly the survivor's bytes.
 */
package com.gallavio.client.controller;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.zefiro.R;
import org.robolectric.shadows.ShadowDialog;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import app.sync.refresh.RefreshablePlugin;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import app.mediametadata.MediaMetadataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Deleting a picture from the bottom bar of the item viewer the gallery opens
 * (AndroidDisplayManager.showPreviewer, SourceHolderFragment's Delete): after the prompt is
 * confirmed the picture shown (here the one swiped to) is gone from the local library and from the
 * server's library into its trash, and the other stays; the viewer's pages follow: it shows the
 * picture left, which Share then sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewerDeleteTest {

    @Test
    public void deleteFromTheViewerRemovesTheItemHereAndOnTheServer() throws Exception {
        // As on a device, the public Pictures folder lies in the external storage (the share's
        // FileProvider root).
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The root filesystem reports 90,000 free blocks of 100,000, so storage checks along the
        // download and share paths find room.
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("viewer")) {
            // Real image bytes are generated and kept to compare with what the share URI later
            // serves.
            byte[] beachPicture = CloudPictures.image("jpg", 30, 10);
            Long beach = CloudPictures.listed(app, "beach.jpg", beachPicture);
            // The id of the picture that the swipe will land on, and so the one that gets deleted.
            Long id = CloudPictures.listed(app, "dunes.jpg", new byte[] {4, 5, 6});
            RefreshablePlugin gallery = CloudPictures.gallery(app);
            AndroidOpenItemScreen viewer = CloudPictures.openViewer(app, beach);
            CloudPictures.swipeToOtherPage(viewer);
            CloudPictures.tapBar(viewer, R.id.menuid_delete);
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), "the delete prompt");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Deletion runs asynchronously, so the test waits first for the local row to vanish,
            // then for the server listing to drop the name.
            SignedInApp.await(() -> MediaMetadataUtils.getItemByKey(id, gallery.getActiveTable()) == null, "the item gone here");
            SignedInApp.await(() -> serverLists(app, "dunes.jpg") == false, "the item gone from the server");
            // One item in trash: the deleted picture went to the trash rather than being removed
            // outright.
            assertTrue(app.get("trash?action=count").contains("\"count\":1"));
            assertNotNull(MediaMetadataUtils.getItemByKey(beach, gallery.getActiveTable()));
            assertTrue(serverLists(app, "beach.jpg"));

            SourceHolderViewPager pager = viewer.findViewById(R.id.openitem_pager);
            // The pager refreshes after the deletion, so the test waits until a single page is
            // left.
            SignedInApp.await(() -> pager.getAdapter().getCount() == 1, "the viewer's pages without the deleted picture");
            // The remaining page's item_id argument must be the surviving picture.
            assertEquals(beach, (Long) pager.getCurrentSourceHolderFragment().getArguments().getLong("item_id"));
            // Cleared so that the next recorded start is the share chooser.
            ScreenRoute.forgetStarted();
            CloudPictures.tapBar(viewer, R.id.menuid_fragment_share).findItem(R.id.menuid_fragment_share)
                    .getSubMenu().performIdentifierAction(R.id.menuid_share_via, 0);
            Intent chooser = ScreenRoute.awaitNextStarted();
            // The chooser wraps the send intent in EXTRA_INTENT, and the send intent carries the
            // file URI in EXTRA_STREAM.
            Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            try (java.io.InputStream in = viewer.getContentResolver().openInputStream(shared)) {
                assertArrayEquals(beachPicture, in.readAllBytes());
            }
        }
    }

    /**
     * It matches the name as a substring of the server's media listing.
     */
    private static boolean serverLists(SignedInApp app, String name) {
        try {
            return app.get("media?action=get").contains(name);
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked, so the lambdas passed to await can call this
            // without declaring checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
