/*
 * Files a picture into Beach on the server, opens the folders screen on Beach and uses the row's
 * Move to start the picker, keeping the started intent for later. In the picker the test opens
 * Trips, confirms, reads the result intent and hands it back to the folders screen itself, since
 * Robolectric does not carry results between screens. The move counts as done when the Beach list
 * has reloaded empty and the server reports Trips as the picture's folder.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.FolderPath;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Moving a file to another folder: a file row's Move opens the folder picker; open a folder there,
 * confirm, and the screen answers with its path; the file is then in that folder on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FoldersPickerScreenTest {

    @Test
    public void movesTheFileToTheFolderOpenedWhenConfirmed() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String beach = FolderPick.newFolder(app, "Beach");
            String trips = FolderPick.newFolder(app, "Trips");
            String photo = app.upload("picture", "sand.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // The item is filed on the server before the screen opens, so Beach's first load lists
            // it.
            ServerInput.post(app, "media/folder?action=add-item", "{\"data\":{\"folderid\":" + beach + ",\"items\":[" + photo + "]}}");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, beach);
            ScreenRoute.forgetStarted();
            FoldersScreen folders = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(folders).contains("sand.jpg"), "sand.jpg listed");

            assertTrue(RowMenu.choose(folders, "sand.jpg", R.id.menuid_move_to_folder));
            // The same intent is reused at the end as the request that the picker's result
            // answers.
            Intent pick = ScreenRoute.awaitNextStarted();
            FoldersPickerScreen screen = ScreenRoute.<FoldersPickerScreen>start(pick).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "Trips listed");
            assertEquals("Move to folder", screen.getTitle().toString());
            assertEquals("Move here", ((TextView) screen.findViewById(R.id.folders_picker_add_button)).getText().toString());
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Trips")).performClick();
            // currentPath is null until the picker has loaded a folder, so it is checked before
            // guid is read.
            SignedInApp.await(() -> screen.pickerFragment().currentPath() != null
                    && trips.equals(screen.pickerFragment().currentPath().guid()), "Trips opened");
            // The empty-folder text shows that the list for Trips has rendered, not just its path.
            SignedInApp.await(() -> ShownText.of(screen).contains("This folder has no subfolders."), "empty folder told");
            screen.findViewById(R.id.folders_picker_add_button).performClick();

            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            Intent picked = shadowOf(screen).getResultIntent();
            assertEquals(trips, ((FolderPath) picked.getSerializableExtra("RESULT_PATH")).guid());
            // Hands the picker's result to the folders screen as the answer to the move request,
            // which starts the move.
            shadowOf(folders).receiveResult(pick, Activity.RESULT_OK, picked);
            // The move is done when Beach has been listed again, without the file.
            FoldersFragment fragment = (FoldersFragment) folders.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof FoldersFragment).findFirst().get();
            // Checking isLoading as well keeps the empty entries of a list that is still loading
            // from passing.
            SignedInApp.await(() -> !fragment.viewModel.getState().isLoading()
                    && fragment.viewModel.getState().getEntries().isEmpty(), "sand.jpg moved out of Beach");
            // The server's picture record must name Trips as its folder.
            assertTrue(app.get("media/picture?action=get").contains("\"folderid\":" + trips));
        }
    }
}
