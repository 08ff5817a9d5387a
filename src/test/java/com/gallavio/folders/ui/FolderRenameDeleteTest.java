package com.gallavio.folders.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.gallavio.client.controller.Controller;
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

/** Renaming and then deleting the open folder from the folders screen's menu, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FolderRenameDeleteTest {

    @Test
    public void renamesThenTrashesTheOpenFolderOnTheServer() throws Exception {
        SignedInApp.startWorkManager(); // stores the server's URL before the app starts (sapi version)
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Trips\",\"parentid\":" + root + "}}");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, root);
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "Trips listed");
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Trips")).performClick();
            // Inside Trips (not at the root) the menu offers renaming the open folder.
            SignedInApp.await(() -> {
                screen.invalidateOptionsMenu();
                android.view.MenuItem rename = shadowOf(screen).getOptionsMenu().findItem(R.id.menuid_rename_folder);
                return rename != null && rename.isVisible();
            }, "Trips opened");

            shadowOf(screen).clickMenuItem(R.id.menuid_rename_folder);
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ShownText.find(rename.getWindow().getDecorView(), EditText.class).setText("Journeys");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> ServerInput.answers(app, "media/folder?action=list&parentid=" + root, "\"Journeys\""),
                    "renamed on the server");

            shadowOf(screen).clickMenuItem(R.id.menuid_delete_folder);
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() != rename, "trash confirmation shown");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> !ServerInput.answers(app, "media/folder?action=list&parentid=" + root, "\"Journeys\""),
                    "trashed on the server");
            assertFalse(app.get("media/folder?action=list&parentid=" + root).contains("Trips"));
        }
    }
}
