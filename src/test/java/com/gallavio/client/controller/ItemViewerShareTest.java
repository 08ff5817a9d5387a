package com.gallavio.client.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Sharing a picture from the item viewer's bottom bar (Share, whose submenu the page fills, then
 * Share via): the system chooser is started with a send intent carrying the picture shown, also
 * after a swipe to another picture. Get link, in the same submenu, shares a link the server holds.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewerShareTest {

    @Test
    public void shareStartsTheChooserWithThePicture() throws Exception {
        // As on a device, the public Pictures folder lies in the external storage (FileProvider's
        // external-path root); Robolectric puts the two in different folders.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        ShadowStatFs.registerStats("/", 100_000, 90_000, 90_000);
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("sharer")) {
            Long dune = CloudPictures.listed(app, "dune.jpg", CloudPictures.image("jpg", 20, 10));
            byte[] oasis = CloudPictures.image("jpg", 30, 10);
            CloudPictures.listed(app, "oasis.jpg", oasis);
            AndroidOpenItemScreen viewer = CloudPictures.openViewer(app, dune);
            // From the opened picture the user swipes to the other one, then shares.
            CloudPictures.swipeToOtherPage(viewer);

            Menu share = CloudPictures.tapBar(viewer, R.id.menuid_fragment_share).findItem(R.id.menuid_fragment_share).getSubMenu();
            assertNotNull(share.findItem(R.id.menuid_get_link));
            share.performIdentifierAction(R.id.menuid_share_via, 0);

            Intent chooser = ScreenRoute.awaitNextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.gallavio.zefiro.fileprovider", picture.getAuthority());
            // the picture shown is on the device for sharing (fetched, or the preview its page shows): the URI serves it
            try (java.io.InputStream in = viewer.getContentResolver().openInputStream(picture)) {
                assertArrayEquals(oasis, in.readAllBytes());
            }

            ScreenRoute.forgetStarted();
            share = CloudPictures.tapBar(viewer, R.id.menuid_fragment_share).findItem(R.id.menuid_fragment_share).getSubMenu();
            share.performIdentifierAction(R.id.menuid_get_link, 0);
            String link = ((Intent) ScreenRoute.awaitNextStarted().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(link, ServerInput.answers(app, "media/set?action=list-media-sets", link));
        }
    }
}
