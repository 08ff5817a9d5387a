/*
 * Builds a folder tree and two filed items on the server for one signed-in user, then syncs them
 * into the app. It trashes one top folder from the folders screen and another through a direct
 * server call, as a second device would. A forced refresh after both trashings is the point where
 * the app must drop everything those folders held. The checks then read the server's trash count,
 * the local folders table, the active tables of sources 2048 and 256, and a folder search opened
 * from the same folders screen. The helpers folder, into and names wrap the server calls and table
 * reads the test repeats.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.platform.ServiceLocator;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.FolderTable;
import com.gallavio.testsupport.FolderPick;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenMenu;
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

/**
 * A folder moved to the trash, from its row in the app or on another device, goes with everything in it:
 * after the app's refresh its items are in the trash, out of the Gallery, the Files tab and the folder
 * search, and the app's folders table holds none of the folders.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version at start
public class FolderTrashContentsTest {

    @Test
    public void aTrashedFolderTakesItsSubfoldersAndItemsToTheTrash() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("hanne")) {
            String hus = FolderPick.newFolder(app, "Hus");
            // Kjøkken sits under Hus and Fliser 2024 under Kjøkken, so trashing Hus must reach two
            // levels down.
            String kitchen = folder(app, "Kjøkken", hus);
            String tiles = folder(app, "Fliser 2024", kitchen);
            String car = FolderPick.newFolder(app, "Bil");
            into(app, tiles, app.upload("picture", "flis-grå.jpg", "image/jpeg", new byte[] {1, 2, 3}));
            into(app, car, app.upload("file", "motor-manual.pdf", "application/pdf", new byte[] {4, 5, 6}));
            // This picture stays outside every folder; it is the one item that must survive in the
            // Gallery and in the search.
            app.upload("picture", "flis-hvit.jpg", "image/jpeg", new byte[] {7, 8, 9});
            ServiceLocator.getRefreshScheduler().forceRefresh(List.of(2048, 256)); // the Gallery's and the Files tab's refresh
            SignedInApp.awaitWork("SingleRefreshWork");
            // The deepest folder and the filed PDF must appear before anything is trashed, so the
            // later absence checks cannot pass on a table that never synced.
            SignedInApp.await(() -> names(new FolderTable().getTable()).contains("Fliser 2024")
                    && names(Controller.getInstance().getConnector().getSourceById(256).getActiveTable()).contains("motor-manual.pdf"),
                    "the folders and files synced");

            Bundle extras = new Bundle();
            // The greedy regex keeps the digits after the last "id": in the reply, e.g.
            // {"data":{"id":17}} gives "17"; the screen opens on that root folder.
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, app.get("media/folder/root?action=get")
                    .replaceAll("(?s).*\"id\":(\\d+).*", "$1"));
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Hus"), "Hus listed");
            // Deletion goes through the row menu, and the dialog's positive button then confirms
            // it.
            assertTrue(RowMenu.choose(screen, "Hus", R.id.menuid_delete_folder));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits on the server's folder list rather than the screen, so the second trashing
            // starts only after the first has landed.
            SignedInApp.await(() -> !ServerInput.answers(app, "media/folder?action=list", "\"Hus\""), "Hus trashed");
            // Another device moves Bil to the trash, as the app does.
            ServerInput.post(app, "media/folder?action=softdelete", "{\"data\":{\"ids\":[" + car + "]}}");
            ServiceLocator.getRefreshScheduler().forceRefresh(List.of(2048, 256)); // the Gallery's and the Files tab's refresh
            // The count 2 matches this being the second refresh run the test waits for.
            SignedInApp.awaitWork("SingleRefreshWork", 2);

            // Two folders were trashed directly, Hus and Bil, and the server's count is expected
            // to be exactly 2.
            assertEquals("2", app.get("trash?action=count").replaceAll("(?s).*\"count\":(\\d+).*", "$1"));
            List<String> folders = names(new FolderTable().getTable());
            // The table's contents go into the failure message, so any leftover folder is named.
            assertFalse(folders.toString(), folders.contains("Hus") || folders.contains("Kjøkken")
                    || folders.contains("Fliser 2024") || folders.contains("Bil"));
            // An exact list: flis-grå.jpg, inside Fliser 2024, must be gone while flis-hvit.jpg
            // stays.
            assertEquals(List.of("flis-hvit.jpg"), names(Controller.getInstance().getConnector().getSourceById(2048).getActiveTable()));
            assertFalse(names(Controller.getInstance().getConnector().getSourceById(256).getActiveTable()).contains("motor-manual.pdf"));
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_search));
            FoldersSearchScreen search = ScreenRoute.<FoldersSearchScreen>start(ScreenRoute.awaitNextStarted()).get();
            ShownText.find(search.getWindow().getDecorView(), EditText.class).setText("flis");
            // Both picture names contain "flis"; waiting for the live one first proves the search
            // has answered before the trashed one is checked absent.
            SignedInApp.await(() -> ShownText.of(search).contains("flis-hvit.jpg"), "the live picture found");
            assertFalse(ShownText.of(search).contains("flis-grå.jpg"));
            ShownText.find(search.getWindow().getDecorView(), EditText.class).setText("motor");
            SignedInApp.await(() -> ShownText.of(search).contains("No file or folder matches your search."), "no manual found");
        }
    }

    /**
     * Saves a folder under parent and returns its id; the optional quote in the regex accepts both
     * "id":5 and "id":"5", giving "5" either way.
     */
    private static String folder(SignedInApp app, String name, String parent) throws Exception {
        return ServerInput.post(app, "media/folder?action=save", "{\"data\":{\"name\":\"" + name + "\",\"parentid\":" + parent + "}}")
                .replaceAll("(?s).*\"id\":\"?(\\d+).*", "$1");
    }

    /**
     * The item id goes into the items array unquoted, as a bare number.
     */
    private static void into(SignedInApp app, String folder, String item) throws Exception {
        ServerInput.post(app, "media/folder?action=add-item", "{\"data\":{\"folderid\":" + folder + ",\"items\":[" + item + "]}}");
    }

    /**
     * Reads the name column of every row; a failed read is rethrown unchecked, so the helper can
     * be used inside await conditions.
     */
    private static List<String> names(com.gallavio.client.storage.Table table) {
        try {
            return SignedInApp.rows(table, "name");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
