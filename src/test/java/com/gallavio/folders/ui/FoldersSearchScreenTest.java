/*
 * Uploads three items whose names all contain "beach" and puts two of them into a Trips folder on
 * the server. It refreshes the app's sources 2048 and 256 so the search has local data, then opens
 * the folders screen on the root. After opening Trips, the test starts the search from that
 * folder's menu, so the query is scoped to Trips. Each result found is opened in the item viewer
 * and its Info panel is checked for the name; a query with no match must then show the empty text.
 */
package com.gallavio.folders.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.EditText;

import app.platform.ServiceLocator;

import com.gallavio.android.activities.AndroidOpenItemScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.CloudPictures;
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

/**
 * Searching inside a folder from the folders screen finds the library items of that folder, not those elsewhere;
 * a result (a picture, a document) opens in the item viewer.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FoldersSearchScreenTest {

    @Test
    public void searchingInAFolderListsOnlyItsMatchingItems() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String root = app.get("media/folder/root?action=get").replaceAll("(?s).*\"id\":(\\d+).*", "$1");
            // The optional quote in the regex takes the id whether the reply writes it as a number
            // or as a string.
            String trips = ServerInput.post(app, "media/folder?action=save",
                    "{\"data\":{\"name\":\"Trips\",\"parentid\":" + root + "}}").replaceAll("(?s).*\"id\":\"?(\\d+).*", "$1");
            String inTrips = app.upload("picture", "beach-trip.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // beach-home.jpg stays outside Trips yet also matches "beach", so it is the item the
            // scoped search must leave out.
            app.upload("picture", "beach-home.jpg", "image/jpeg", new byte[] {4, 5, 6});
            String notes = app.upload("file", "beach-notes.pdf", "application/pdf", new byte[] {7, 8, 9});
            ServerInput.post(app, "media/folder?action=add-item", "{\"data\":{\"folderid\":" + trips + ",\"items\":[" + inTrips + "," + notes + "]}}");
            // Each source is refreshed and awaited in turn; the second wait passes 2, matching the
            // second refresh run.
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            ServiceLocator.getRefreshScheduler().onItemSelected(256);
            SignedInApp.awaitWork("SingleRefreshWork", 2);

            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, root);
            ScreenRoute.forgetStarted();
            FoldersScreen screen = ScreenRoute.<FoldersScreen>open(Controller.ScreenID.FOLDER_SCREEN_ID, extras).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trips"), "Trips listed");
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Trips")).performClick();
            SignedInApp.await(() -> ShownText.of(screen).contains("beach-trip.jpg"), "Trips opened");
            // The search starts after Trips is open, so its scope is Trips and not the root.
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_search));
            FoldersSearchScreen search = ScreenRoute.<FoldersSearchScreen>start(ScreenRoute.awaitNextStarted()).get();

            ShownText.find(search.getWindow().getDecorView(), EditText.class).setText("beach");
            SignedInApp.await(() -> ShownText.of(search).contains("beach-trip.jpg"), "the item in Trips found");
            // Waiting for beach-trip.jpg first means the results have arrived before
            // beach-home.jpg is checked absent.
            assertFalse(ShownText.of(search).contains("beach-home.jpg"));
            for (String name : List.of("beach-trip.jpg", "beach-notes.pdf")) { // opened in the viewer, whose Info shows its name
                SignedInApp.await(() -> ShownText.of(search).contains(name), name + " found");
                // Cleared before each click so that the awaited start is the viewer for this
                // result, not an earlier screen.
                ScreenRoute.forgetStarted();
                ShownText.clickableAncestor(ShownText.withText(search.getWindow().getDecorView(), name)).performClick();
                AndroidOpenItemScreen viewer = ScreenRoute.<AndroidOpenItemScreen>start(ScreenRoute.awaitNextStarted()).get();
                CloudPictures.tapBar(viewer, R.id.menuid_fragment_info);
                SignedInApp.await(() -> ShownText.of(viewer).contains(name), name + " shown");
                // Closing the viewer returns to the search screen for the next name.
                viewer.finish();
            }

            // "mountain" matches none of the three names.
            ShownText.find(search.getWindow().getDecorView(), EditText.class).setText("mountain");
            SignedInApp.await(() -> ShownText.of(search).contains("No file or folder matches your search."),
                    "no results told");
        }
    }
}
