/*
 * Has a second user own a shared album and then change it after the signed-in user joins. The
 * owner uploads, creates the album, hands out its token, and the signed-in user joins and
 * refreshes. The owner then adds a picture and renames the album, and a second refresh is awaited.
 * The albums tab must show the new name, and the album screen opened from it must hold two picture
 * views.
 */
package com.gallavio.android.fragments;

import app.platform.ServiceLocator;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The main screen's albums tab: a shared album's owner adds a picture to it and renames it after the
 * user joined it; the user's app shows both after its own refresh.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumChangesTest {

    @Test
    public void theOwnersPictureAndNameReachTheMembersAppWithItsRefresh() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albummember")) {
            SignedInApp.awaitStartRefresh();
            // Deriving the owner's name from app.user keeps it distinct for each signed-in user.
            String host = "livia" + app.user;
            String piazza = ServerInput.uploadAs(app, host, "picture", "piazza.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            // The regex keeps only the digits after "labelid", quoted or not, and (?s) lets .*
            // span newlines; e.g. a reply containing "labelid":"42" becomes 42. A reply without it
            // is returned unchanged.
            String album = ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Festa\",\"items\":["
                    + piazza + "]}}").replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            // Keeps only the word characters of the reply's "token" value.
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            // Joins as the signed-in user, who is the member here.
            app.post("label?action=join&token=" + token, "{}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048); // the app's own refresh
            SignedInApp.awaitWork("SingleRefreshWork");

            // The owner adds a picture (LabelAddItemsWorker's call) and renames the album (LabelRenameWorker's).
            String banda = ServerInput.uploadAs(app, host, "picture", "banda.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            // The album id is quoted here, unlike the item strings spliced in when the album was
            // created.
            ServerInput.postAs(app, host, "label?action=add-item", "{\"data\":{\"labelid\":\"" + album + "\",\"items\":[\"" + banda + "\"]}}");
            // Saving with an existing labelid and a new name renames the album rather than
            // creating a second one.
            ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"labelid\":\"" + album + "\",\"name\":\"Festa di paese\"}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            // The count 2 covers both refreshes run in this test, so this waits for the second
            // one.
            SignedInApp.awaitWork("SingleRefreshWork", 2);

            // Robolectric then runs each AsyncTask inline on the calling thread, so the collection
            // loads without a background executor.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the collection loads with an AsyncTask
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            // Awaited because the tab loads after the selection.
            SignedInApp.await(() -> ShownText.of(screen).contains("Festa di paese"), "the album's card with its new name");
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Festa di paese")).performClick();
            AndroidAlbumCollectionScreen shown = ScreenRoute.<AndroidAlbumCollectionScreen>start(ScreenRoute.awaitNextStarted()).get();
            // Two child views in the album's RecyclerView mean both the first and the added
            // picture are shown.
            SignedInApp.await(() -> ShownText.find(shown.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 2,
                    "the album's two pictures");
        }
    }
}
