/*
 * Signs a user in and uploads one of their pictures. A second user, whose name is built from the
 * first's, uploads two pictures, saves them as an album named Festa and fetches its share token,
 * which the first user joins. After a refresh the gallery must list just one item, while the album
 * tab's Festa card opens an album screen whose grid lays out two children.
 */
package com.gallavio.android.source.media.gallery;

import app.platform.ServiceLocator;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.GalleryGrid;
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
 * The main screen's gallery of a user who joined another user's album: it shows only the user's own
 * picture, and the joined album's screen shows all of the album's pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJoinedAlbumTest {

    @Test
    public void theGalleryLeavesOutTheJoinedAlbumsPicturesWhichTheAlbumShows() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("gallerymember")) {
            SignedInApp.awaitStartRefresh();
            app.upload("picture", "terrazza.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            // The host's name includes app.user, so each signed-in user gets a separate host.
            String host = "livia" + app.user;
            String piazza = ServerInput.uploadAs(app, host, "picture", "piazza.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String banda = ServerInput.uploadAs(app, host, "picture", "banda.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Festa\",\"items\":["
                    + piazza + "," + banda + "]}}");
            // The (?s) flag lets .* run across line breaks. Replacing the whole answer with group
            // 1 keeps only the word characters after "token", and an answer without that key is
            // left unchanged.
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048); // the app's own refresh
            // Waits for that refresh's work to finish so the join is reflected before the gallery
            // is counted.
            SignedInApp.awaitWork("SingleRefreshWork");

            FragmentActivity main = GalleryGrid.shown(1).getActivity(); // the user's own picture only
            // With the executor running each task at once on the calling thread, the album list's
            // load finishes inside the tab switch rather than on a background pool.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the album's collection loads with an AsyncTask

            ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(main).contains("Festa"), "the joined album's card");
            // Clears earlier starts so the next awaited start is the one the Festa click causes.
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(main.getWindow().getDecorView(), "Festa")).performClick();
            AndroidAlbumCollectionScreen shown = ScreenRoute.<AndroidAlbumCollectionScreen>start(ScreenRoute.awaitNextStarted()).get();
            SignedInApp.await(() -> ShownText.find(shown.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 2,
                    "the album's two pictures");
        }
    }
}
