/*
 * Sets up two folders on the server, gives only one of them a link, and then checks the
 * shared-links screen through listing, rename and share. Each menu action is chosen on a row by
 * its shown name, so after the rename the row is found as Summer. The last checks compare the
 * shared text with the link made at the start and count the links on the server.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shared-links screen lists the user's folders that have a link, as the server reports them; a
 * row's menu renames the folder (the dialog opens on its name) and shares its link, the folder's one link.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (FOLDERS_SHARE) at start
public class FolderLinksScreenTest {

    @Test
    public void listsTheFoldersThatHaveASharedLink() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The greedy pattern keeps the last "id": digits of the save reply, taken as the new
            // folder's id.
            String shared = ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Holidays\"}}")
                    .replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            // This folder has no link, so the screen must leave it out.
            ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"Private\"}}");
            // The link's URL is pulled from the create reply, to be compared with what sharing
            // hands out later.
            String url = ServerInput.post(app, "link/folder?action=create", "{\"data\":{\"folderid\":" + shared + "}}")
                    .replaceAll("(?s).*\"url\":\"([^\"]+)\".*", "$1");

            // The intent the share screen starts it with.
            FolderLinksScreen screen = ScreenRoute.<FolderLinksScreen>start(
                    FolderLinksScreen.Companion.createIntent(RuntimeEnvironment.getApplication())).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Holidays"), "shared folder listed");
            assertFalse(ShownText.of(screen).contains("Private"));
            assertEquals("Shared folders", screen.getTitle().toString());

            assertTrue(RowMenu.choose(screen, "Holidays", R.id.menuid_rename_folder));
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText name = ShownText.find(rename.getWindow().getDecorView(), EditText.class);
            assertEquals("Holidays", name.getText().toString());
            name.setText("Summer");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> ShownText.of(screen).contains("Summer"), "renamed folder listed");

            // Clearing earlier starts makes the awaited start the share chooser.
            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(screen, "Summer", R.id.menuid_share_link_folder));
            Intent chooser = ScreenRoute.awaitNextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The link text sits in the intent wrapped inside the chooser's EXTRA_INTENT.
            String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // Shared again, the folder keeps its one link.
            assertEquals(url, link);
            // Splitting with limit -1 keeps trailing empty pieces, so n occurrences of "folderid"
            // give n + 1 pieces. One link gives 2 pieces, and minus one that is 1.
            assertEquals(1, app.get("link/folder?action=get").split("\"folderid\"", -1).length - 1);
        }
    }
}
