/*
 * Creates a folder on the server under the user's root, opens the folders screen on that root and
 * waits for it to list that folder. It then creates another folder through the screen's menu and
 * name dialog. The new folder must show both on the screen and in the server's list for the root.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.client.controller.Controller;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Browsing, creating and renaming folders on the folders screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FoldersScreenTest {

    @Test
    public void showsTheRootFoldersAndCreatesAFolderOnTheServer() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The greedy regex keeps the digits after the last "id": in the reply.
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            // Trips exists before the screen opens, so the first list has a known row to wait for.
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Trips\",\"parentid\":" + root + "}}");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, root);
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "Trips listed");

            assertTrue(ScreenMenu.choose(screen, R.id.menuid_create_folder));
            // Robolectric records the latest dialog shown; the create action is expected to have
            // shown its name dialog.
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            EditText name = ShownText.find(dialog.getWindow().getDecorView(), EditText.class);
            name.setText("Birthdays");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> ShownText.of(screen).contains("Birthdays"), "Birthdays listed");
            // The server check uses the root as parentid and the quoted name, so the folder must
            // exist under the root, not only on screen.
            assertTrue(app.get("media/folder?action=list&parentid=" + root).contains("\"Birthdays\""));
        }
    }
}
