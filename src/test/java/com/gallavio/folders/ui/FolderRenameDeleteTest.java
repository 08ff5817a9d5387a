/*
 * Works on one folder under the root, first through its row's menu on the root's screen and then,
 * once the folder is opened, through the screen's own menu. The server's folder and link lists are
 * checked after each step, and each change is awaited by polling. The folder's name goes from
 * Trips to Outings to Journeys, so every lookup uses the name the step before left. The order
 * matters: the folder has a link only after sharing, so Delete link is offered only then, and the
 * open-folder menu is reached only after tapping into the folder.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Renaming and sharing a folder from its row's menu (then deleting its link there), then renaming and
 * deleting the open folder from the folders screen's menu, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FolderRenameDeleteTest {

    @Test
    public void renamesThenTrashesTheOpenFolderOnTheServer() throws Exception {
        SignedInApp.startWorkManager(); // stores the server's URL before the app starts (sapi version)
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The greedy prefix keeps the last "id": digits, taken as the root folder's id. It is
            // the parent of the new folder and of every list below.
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Trips\",\"parentid\":" + root + "}}");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, root);
            // Earlier starts are cleared before the screen opens on the root.
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "Trips listed");

            // The row's menu: Rename opens the dialog on the folder's name; a blank name is refused with a toast.
            assertTrue(RowMenu.choose(screen, "Trips", R.id.menuid_rename_folder));
            AlertDialog rowRename = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText rowName = ShownText.find(rowRename.getWindow().getDecorView(), EditText.class);
            assertEquals("Trips", rowName.getText().toString());
            // A name made only of spaces counts as blank, and the await below checks for the
            // refusal toast.
            rowName.setText("  ");
            rowRename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> screen.getString(R.string.rename_folder_dialog_empty_name).equals(ShadowToast.getTextOfLatestToast()),
                    "the empty-name toast");
            // A second rename is chosen from the row on a fresh dialog, since the blank name was
            // not applied.
            RowMenu.choose(screen, "Trips", R.id.menuid_rename_folder);
            AlertDialog rowRenameAgain = (AlertDialog) ShadowDialog.getLatestDialog();
            ShownText.find(rowRenameAgain.getWindow().getDecorView(), EditText.class).setText("Outings");
            rowRenameAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> ShownText.of(screen).contains("Outings"), "renamed from its row");
            // The server's child list of the root now holds the new name, not only the screen.
            assertTrue(app.get("media/folder?action=list&parentid=" + root).contains("\"Outings\""));

            // Share link: the folder's link is created on the server and handed to the share sheet.
            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(screen, "Outings", R.id.menuid_share_link_folder));
            Intent chooser = ScreenRoute.awaitNextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The shared text is pulled from the intent wrapped inside the chooser.
            String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // If the server's link list lacks the shared text, the message argument prints it.
            assertTrue(shared, app.get("link/folder?action=get").contains(shared));
            // Sharing leaves the row listed.
            assertTrue(ShownText.of(screen).contains("Outings"));

            // The shared folder's row offers deleting its link, and no second link; confirmed, the link goes.
            SignedInApp.await(() -> RowMenu.item(screen, "Outings", R.id.menuid_delete_link_folder) != null, "Delete link offered");
            // Once the folder has a link, the row's menu has no share-with-permissions item, so
            // item returns null.
            assertNull(RowMenu.item(screen, "Outings", R.id.menuid_share_link_folder_with_permissions));
            assertTrue(RowMenu.choose(screen, "Outings", R.id.menuid_delete_link_folder));
            // button1 is the dialog's positive button, and here it confirms the link's deletion.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            SignedInApp.await(() -> !ServerInput.answers(app, "link/folder?action=get", shared), "the link deleted");
            // The row's menu drops Delete link once the screen knows the link is gone.
            SignedInApp.await(() -> RowMenu.item(screen, "Outings", R.id.menuid_delete_link_folder) == null, "Delete link gone");

            // Tapping the row opens Outings inside the same screen.
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Outings")).performClick();
            // Inside it (not at the root) the menu offers renaming the open folder.
            SignedInApp.await(() -> ScreenMenu.choose(screen, R.id.menuid_rename_folder), "Outings opened");
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ShownText.find(rename.getWindow().getDecorView(), EditText.class).setText("Journeys");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The rename is checked in the root's child list, where the open folder is listed.
            SignedInApp.await(() -> ServerInput.answers(app, "media/folder?action=list&parentid=" + root, "\"Journeys\""),
                    "renamed on the server");

            // choose answers false until the item is on the menu, so the await keeps retrying it.
            SignedInApp.await(() -> ScreenMenu.choose(screen, R.id.menuid_delete_folder), "Delete shown once Journeys reloaded");
            // The rename dialog may still be the latest one, so the wait is for a newer dialog,
            // the trash confirmation.
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() != rename, "trash confirmation shown");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Once trashed, the folder leaves the root's child list.
            SignedInApp.await(() -> !ServerInput.answers(app, "media/folder?action=list&parentid=" + root, "\"Journeys\""),
                    "trashed on the server");
            // Neither the last name nor the earlier Outings is left under the root.
            assertFalse(app.get("media/folder?action=list&parentid=" + root).contains("Outings"));
        }
    }
}
