/*
 * Creates the folder Trips, the album Summer holding one picture, and a second listed picture,
 * then opens the item viewer on the second picture. Add to album starts the label picker for a
 * result; the test builds that picker, taps Summer and hands its result back to the viewer. It
 * then waits until the server lists both pictures in Summer. Add to folder does the same with the
 * folders picker, waiting for Trips to open before its add button is tapped, then waits for the
 * server to report the picture's folderid.
 */
package com.gallavio.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.source.Label;
import com.gallavio.folders.ui.FoldersPickerScreen;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * The item viewer's bottom bar puts the picture shown into an album (Add to album, the album picked
 * in the picker) and into a folder (Add to folder, the folder picked), on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app reads the server's version (folders) at its start
public class ItemViewerAddToTest {

    @Test
    public void addToAlbumAndAddToFolderPutThePictureThere() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("sorter")) {
            String trips = FolderPick.newFolder(app, "Trips");
            String dunes = app.upload("picture", "dunes.jpg", "image/jpeg", CloudPictures.image("jpg", 20, 10));
            Label summer = Albums.synced(app, "Summer", dunes);
            Long beach = CloudPictures.listed(app, "beach.jpg", CloudPictures.image("jpg", 30, 10));
            // The server refers to the picture by this guid, found from its id in the gallery's
            // active table.
            String guid = MediaMetadataUtils.getGuidById(beach, CloudPictures.gallery(app).getActiveTable());
            AndroidOpenItemScreen viewer = CloudPictures.openViewer(app, beach);

            CloudPictures.tapBar(viewer, R.id.menuid_fragment_add_to_album);
            // Robolectric does not run the started picker, so the test builds it from the captured
            // intent and passes its result back by hand.
            ShadowActivity.IntentForResult started = ScreenRoute.awaitStartedForResult(viewer, AndroidLabelPickerScreen.class);
            AndroidLabelPickerScreen albums = ScreenRoute.<AndroidLabelPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(albums).contains("Summer"), "the album listed");
            ShownText.clickableAncestor(ShownText.withText(albums.getWindow().getDecorView(), "Summer")).performClick();
            shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(albums).getResultIntent());
            // The items must read the album's earlier picture first, then the new one, e.g.
            // "items":[7,9].
            SignedInApp.await(() -> post(app, "label?action=get", "{\"data\":{\"labelids\":[" + summer.getGuid() + "]}}")
                    .contains("\"items\":[" + dunes + "," + guid + "]"), "the picture in the album");

            CloudPictures.tapBar(viewer, R.id.menuid_fragment_add_to_folders);
            started = ScreenRoute.awaitStartedForResult(viewer, FoldersPickerScreen.class);
            FoldersPickerScreen folders = ScreenRoute.<FoldersPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(folders).contains("Trips"), "the folder listed");
            ShownText.clickableAncestor(ShownText.withText(folders.getWindow().getDecorView(), "Trips")).performClick();
            // currentPath is null until a folder is open; the add button is tapped only once Trips
            // itself is open.
            SignedInApp.await(() -> folders.pickerFragment().currentPath() != null
                    && trips.equals(folders.pickerFragment().currentPath().guid()), "Trips opened");
            folders.findViewById(R.id.folders_picker_add_button).performClick();
            shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
            // An empty request body asks for the pictures, whose folderid must name Trips.
            SignedInApp.await(() -> post(app, "media/picture?action=get", "{}").contains("\"folderid\":" + trips),
                    "the picture in the folder");
        }
    }

    /**
     * IOException is wrapped in an unchecked exception so the helper can be called inside the
     * await conditions.
     */
    private static String post(SignedInApp app, String path, String json) {
        try {
            return app.post(path, json);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
