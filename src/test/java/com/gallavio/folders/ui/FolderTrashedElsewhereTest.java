package com.gallavio.folders.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FolderTable;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What another device moved to the trash, still shown in the app before its refresh, takes no change:
 * a picture picked into a folder and a folder renamed from its row are refused with the app's failure
 * toast, and after the refresh the picture is gone from the Gallery and the folder from the folders table.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version at start
public class FolderTrashedElsewhereTest {

    @Test
    public void aPictureAndAFolderTrashedOnAnotherDeviceTakeNoChange() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("ines")) {
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            String hus = FolderPick.newFolder(app, "Hus");
            String trips = FolderPick.newFolder(app, "Turer");
            String beach = app.upload("picture", "strand.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String failed = Controller.getInstance().getSourceManager().getString("folder_something_went_wrong_please_try_again");

            // The picture is picked into Turer; before the app adds it, another device moves it to the trash.
            FolderPick picked = FolderPick.pickFirstPicture(trips);
            app.post("media/picture?action=delete&softdelete=true", "{\"data\":{\"pictures\":[\"" + beach + "\"]}}");
            shadowOf(picked.screen).receiveResult(picked.pick, shadowOf(picked.picker).getResultCode(),
                    shadowOf(picked.picker).getResultIntent());
            SignedInApp.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), "the add refused");

            // Hus is listed; another device moves it to the trash; its row's Rename is refused.
            SignedInApp.await(() -> names(new FolderTable().getTable()).contains("Hus"), "the folders synced");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, root);
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Hus"), "Hus listed");
            app.post("media/folder?action=softdelete", "{\"data\":{\"ids\":[" + hus + "]}}");
            ShadowToast.reset();
            assertTrue(RowMenu.choose(screen, "Hus", R.id.menuid_rename_folder));
            AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
            ShownText.find(rename.getWindow().getDecorView(), EditText.class).setText("Hjem");
            rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), "the rename refused");

            ServiceLocator.getRefreshScheduler().forceRefresh(List.of(2048, 256)); // the Gallery's and the Files tab's refresh
            SignedInApp.awaitWork("SingleRefreshWork", 2);
            List<String> folders = names(new FolderTable().getTable());
            assertFalse(folders.toString(), folders.contains("Hus") || folders.contains("Hjem"));
            assertFalse(names(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable()).contains("strand.jpg"));
        }
    }

    private static List<String> names(com.gallavio.client.storage.Table table) {
        try {
            return SignedInApp.rows(table, "name");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
