package com.gallavio.folders.ui;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Only the user's own items go into folders: a picture imported from another service (Dropbox),
 * picked to be added to a folder, is refused by the picker (a toast, no result) and stays where it is.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FolderAddForeignItemTest {

    @Test
    public void aPictureImportedFromDropboxIsNotAdded() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            String trips = ServerInput.post(app, "media/folder?action=save",
                    "{\"data\":{\"name\":\"Trips\",\"parentid\":" + root + "}}").replaceAll("(?s).*\"id\":\"?(\\d+).*", "$1");
            String beach = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            app.post("upload/picture?action=save-metadata", "{\"data\":{\"id\":" + beach
                    + ",\"origin\":{\"name\":\"dropbox\",\"path\":\"/beach.jpg\"}}}");
            ServiceLocator.getMediaController().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, trips);
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();

            shadowOf(screen).clickMenuItem(R.id.menuid_add_to_folder);
            ListView sources = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            sources.performItemClick(sources.getChildAt(0), 0, 0); // Gallery
            Intent pick = ScreenRoute.awaitNextStarted();
            AndroidPickItemsFromSource picker = ScreenRoute.<AndroidPickItemsFromSource>start(pick).get();
            RecyclerView grid = picker.findViewById(R.id.fullsource_gridview);
            SignedInApp.await(() -> layout(grid) > 0 && grid.getChildAt(0).hasOnClickListeners(), "the picture in the picker");
            grid.getChildAt(0).performClick();
            picker.invalidateOptionsMenu();
            shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done);

            String refused = Controller.getInstance().getSourceManager().getString("pick_items_failed_items_from_my_connection");
            SignedInApp.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()), "the refusal");
            assertFalse(picker.isFinishing());
            assertFalse(app.get("media/picture?action=get").contains("\"folderid\":" + trips));
        }
    }

    private static int layout(RecyclerView grid) {
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildCount();
    }
}
