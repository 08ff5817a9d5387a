package com.gallavio.folders.ui;

import static org.junit.Assert.assertFalse;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Only the user's own items go into folders: a picture imported from another service (Dropbox),
 * picked to be added to a folder, is refused by the picker (a toast, no result) and stays where it is.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FolderAddForeignItemTest {

    @Test
    public void aPictureImportedFromDropboxIsNotAdded() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String trips = FolderPick.newFolder(app, "Trips");
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            app.post("upload/picture?action=save-metadata", "{\"data\":{\"id\":" + beach
                    + ",\"origin\":{\"name\":\"dropbox\",\"path\":\"/beach.jpg\"}}}");
            FolderPick picked = FolderPick.pickFirstPicture(trips);

            String refused = Controller.getInstance().getSourceManager().getString("pick_items_failed_items_from_my_connection");
            SignedInApp.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), "the refusal");
            assertFalse(picked.picker.isFinishing());
            assertFalse(app.get("media/picture?action=get").contains("\"folderid\":" + trips));
        }
    }
}
