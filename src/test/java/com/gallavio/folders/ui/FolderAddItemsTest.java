package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Adding items to the open folder from the folders screen: the source dialog, then the item picker
 * (AndroidPickItemsFromSource) as the screen launches it; the picked picture moves into the folder on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FolderAddItemsTest {

    @Test
    public void thePickedPictureIsAddedToTheOpenFolder() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String trips = FolderPick.newFolder(app, "Trips");
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            FolderPick picked = FolderPick.pickFirstPicture(trips);
            shadowOf(picked.screen).receiveResult(picked.pick, shadowOf(picked.picker).getResultCode(),
                    shadowOf(picked.picker).getResultIntent());

            SignedInApp.await(() -> ServerInput.answers(app, "media/picture?action=get", "\"folderid\":" + trips), "the picture in Trips");
            assertEquals(beach, app.get("media/picture?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1"));
        }
    }
}
