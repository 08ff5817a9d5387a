/*
 * Drives a folder's screen through taps on three pictures filed into one folder, and checks the
 * server and the list after each action. Tapping a row yields a start-for-result record from the
 * folder screen. The test starts that intent as the viewer, taps a bar action and waits for the
 * server to show the change. It then waits for the viewer's result and hands it back to the folder
 * screen, which drops the row. Moving needs a nested round trip: the viewer starts the folder
 * picker for a result and gets the picker's result back the same way.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.android.activities.AndroidOpenCollectionScreen;
import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.ui.itempreviewer.MediaItemPreviewActivity;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * A picture tapped in a folder opens in the item viewer, whose bar offers Remove from folder (the
 * picture goes back to the root folder on the server) and Move to folder (it goes to the folder
 * picked); the folder then no longer lists it. A picture filed after the app's last refresh opens
 * in the previewer with its server data.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the app reads the server's version (folders) at its start
public class FolderItemViewerTest {

    @Test
    public void aFolderPictureIsRemovedAndMovedFromTheViewer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("keeper")) {
            // The greedy prefix makes the pattern keep the last "id": digits in the reply, so
            // ..."id":3..."id":7... gives 7. The root's id is the folder the removed picture
            // returns to.
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            String trips = FolderPick.newFolder(app, "Trips");
            String birthdays = FolderPick.newFolder(app, "Birthdays");
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", CloudPictures.image("jpg", 20, 10));
            // This picture goes in through the app's own gallery, so it has a local row id. That
            // id is turned into the server guid that the add-item request needs.
            Long listed = CloudPictures.listed(app, "dunes.jpg", CloudPictures.image("jpg", 30, 10));
            String dunes = MediaMetadataUtils.getGuidById(listed, CloudPictures.gallery(app).getActiveTable());
            String cliff = app.upload("picture", "cliff.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 10)); // after the last refresh
            // One request files all three pictures into Trips, with their ids joined into the JSON
            // items array.
            ServerInput.post(app, "media/folder?action=add-item", "{\"data\":{\"folderid\":" + trips + ",\"items\":[" + beach + "," + dunes + "," + cliff + "]}}");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, trips);
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();

            SignedInApp.await(() -> ShownText.of(screen).contains("cliff.jpg"), "cliff.jpg listed");
            // Clearing earlier starts makes the next awaited start the one this tap causes.
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "cliff.jpg")).performClick();
            Intent preview = ScreenRoute.awaitNextStarted();
            // The previewer's config extra carries the tapped item, which is checked by its name.
            assertEquals("cliff.jpg", ((MediaItemPreviewActivity.Config) preview.getSerializableExtra("MediaItemPreviewActivity_config")).getItem().getName());

            ShadowActivity.IntentForResult shown = open(screen, "beach.jpg");
            // The recorded intent is started by hand, since Robolectric does not launch activities
            // by itself.
            AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(shown.intent).get();
            CloudPictures.tapBar(viewer, R.id.menuid_fragment_remove_from_folder);
            // Listing the root folder on the server shows whether the removal went through.
            SignedInApp.await(() -> ServerInput.answers(app, "media/picture?action=get&folderid=" + root, "beach.jpg"), "beach.jpg out of Trips");
            answered(viewer);
            // The folder screen gets the viewer's code and data as if the viewer had finished. The
            // answer is awaited first so that a set result, not an empty one, is passed.
            shadowOf(screen).receiveResult(shown.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
            SignedInApp.await(() -> !ShownText.of(screen).contains("beach.jpg"), "beach.jpg no longer listed");

            shown = open(screen, "dunes.jpg");
            viewer = ScreenRoute.<AndroidOpenItemScreen>start(shown.intent).get();
            CloudPictures.tapBar(viewer, R.id.menuid_fragment_move_to_folder);
            // Move to folder makes the viewer start the folder picker for a result, and the picker
            // is then started from that intent.
            ShadowActivity.IntentForResult started = ScreenRoute.awaitStartedForResult(viewer, FoldersPickerScreen.class);
            FoldersPickerScreen folders = ScreenRoute.<FoldersPickerScreen>start(started.intent).get();
            SignedInApp.await(() -> ShownText.of(folders).contains("Birthdays"), "the folder listed");
            ShownText.clickableAncestor(ShownText.withText(folders.getWindow().getDecorView(), "Birthdays")).performClick();
            // The current path is null until the picker has opened a folder, so it is checked
            // before its guid is compared with Birthdays.
            SignedInApp.await(() -> folders.pickerFragment().currentPath() != null
                    && birthdays.equals(folders.pickerFragment().currentPath().guid()), "Birthdays opened");
            folders.findViewById(R.id.folders_picker_add_button).performClick();
            // The add button set the picker's result, which is handed to the viewer with
            // RESULT_OK, as a finished picker would do.
            shadowOf(viewer).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
            SignedInApp.await(() -> ServerInput.answers(app, "media/picture?action=get&folderid=" + birthdays, "dunes.jpg"), "dunes.jpg in Birthdays");
            answered(viewer);
            // This is the same hand-back as for the removal, done once the viewer's answer is in.
            shadowOf(screen).receiveResult(shown.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
            SignedInApp.await(() -> !ShownText.of(screen).contains("dunes.jpg"), "dunes.jpg no longer listed");
        }
    }

    /** Waits for the viewer's answer, set once its call's reply reaches the screen. */
    private static void answered(AndroidOpenItemScreen viewer) throws Exception {
        SignedInApp.await(() -> shadowOf(viewer).getResultIntent() != null, "the viewer's answer");
    }

    /** Taps the picture's row in the folder; the viewer's start, for the folder's result. */
    private static ShadowActivity.IntentForResult open(FoldersScreen screen, String name) throws Exception {
        SignedInApp.await(() -> ShownText.of(screen).contains(name), name + " listed");
        ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), name)).performClick();
        // The caller starts the returned intent as the viewer, then passes that same intent to
        // receiveResult so the screen matches the answer to its request.
        return ScreenRoute.awaitStartedForResult(screen, AndroidOpenCollectionScreen.class);
    }
}
