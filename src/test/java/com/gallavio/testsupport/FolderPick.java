package com.gallavio.testsupport;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.zefiro.R;

import org.robolectric.shadows.ShadowDialog;

/** Adding items to a folder as the user does: the folders screen's add menu, the Gallery source, the first picture picked. */
public final class FolderPick {
    public final FoldersScreen screen;
    public final Intent pick;
    public final AndroidPickItemsFromSource picker;

    private FolderPick(FoldersScreen screen, Intent pick, AndroidPickItemsFromSource picker) {
        this.screen = screen;
        this.pick = pick;
        this.picker = picker;
    }

    /** A new folder under the user's root folder on the server; its id. */
    public static String newFolder(SignedInApp app, String name) throws Exception {
        String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        return ServerInput.post(app, "media/folder?action=save",
                "{\"data\":{\"name\":\"" + name + "\",\"parentid\":" + root + "}}").replaceAll("(?s).*\"id\":\"?(\\d+).*", "$1");
    }

    /** Refreshes the gallery, opens the folder and picks the gallery's first picture into it (Done). */
    public static FolderPick pickFirstPicture(String folderId) throws Exception {
        ServiceLocator.getRefreshScheduler().onItemSelected(2048);
        SignedInApp.awaitWork("SingleRefreshWork");
        Bundle extras = new Bundle();
        extras.putString(FoldersScreen.EXTRA_FOLDER_ID, folderId);
        ScreenRoute.forgetStarted();
        FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();

        assertTrue(ScreenMenu.choose(screen, R.id.menuid_add_to_folder));
        ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getChildAt(0), 0, 0); // Gallery
        Intent pick = ScreenRoute.awaitNextStarted();
        AndroidPickItemsFromSource picker = ScreenRoute.<AndroidPickItemsFromSource>start(pick).get();
        RecyclerView grid = picker.findViewById(R.id.fullsource_gridview);
        // Tapped as soon as it is laid out with its listener: a later pass of the main looper may
        // lay the grid out again.
        SignedInApp.await(() -> grid.getChildCount() > 0 && grid.getChildAt(0).hasOnClickListeners()
                && grid.getChildAt(0).performClick(), "the picture in the picker");
        picker.invalidateOptionsMenu();
        assertTrue(ScreenMenu.choose(picker, R.id.menuid_pick_items_from_source_done));
        return new FolderPick(screen, pick, picker);
    }
}
