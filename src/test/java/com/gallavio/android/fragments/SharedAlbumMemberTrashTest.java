package com.gallavio.android.fragments;

import app.platform.ServiceLocator;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidAlbumView;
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
 * The user's shared album holds a member's picture; the member moves it to the trash on her phone:
 * after the user's refresh the album's card and screen hold his picture alone, and the member's
 * picture comes back when she restores it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumMemberTrashTest {

    @Test
    public void aMembersTrashedPictureLeavesTheOwnersAlbumAndComesBack() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumowner")) {
            SignedInApp.awaitStartRefresh();
            String sole = app.upload("picture", "sole.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String album = app.post("label?action=save", "{\"data\":{\"name\":\"Gita\",\"items\":[" + sole + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            // Collaboration turned on (LabelSapiManager.setLabelCollaborative's call), the member joins and adds her picture.
            app.post("label?action=save", "{\"data\":{\"labelid\":\"" + album + "\",\"collaborative\":\"true\"}}");
            String member = "marta" + app.user;
            String token = app.post("label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            ServerInput.postAs(app, member, "label?action=join&token=" + token, "{}");
            String mare = ServerInput.uploadAs(app, member, "picture", "mare.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            ServerInput.postAs(app, member, "label?action=add-item", "{\"data\":{\"labelid\":\"" + album + "\",\"items\":[\"" + mare + "\"]}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048); // the app's own refresh
            SignedInApp.awaitWork("SingleRefreshWork");

            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the collection loads with an AsyncTask
            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(screen).contains("2 items"), "the album's two pictures");

            // The member's phone moves her picture to the trash (the app's delete call).
            ServerInput.postAs(app, member, "media/picture?action=delete&softdelete=true", "{\"data\":{\"pictures\":[\"" + mare + "\"]}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork", 2);
            SignedInApp.await(() -> ShownText.of(screen).contains("1 item"), "the album's card with one picture");
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Gita")).performClick();
            AndroidAlbumView shown = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            SignedInApp.await(() -> ShownText.find(shown.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 1,
                    "the album's one picture");

            // She restores it from her trash (the server's restore call, as her other devices send it).
            ServerInput.postAs(app, member, "media?action=restore", "{\"data\":{\"ids\":[" + mare + "]}}");
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork", 3);
            SignedInApp.await(() -> ShownText.find(shown.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 2,
                    "the member's picture back in the album");
        }
    }
}
