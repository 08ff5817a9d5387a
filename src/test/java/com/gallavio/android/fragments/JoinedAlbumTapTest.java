package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.activities.AndroidAlbumCollectionScreen;
import com.gallavio.android.activities.AndroidLabelMembersScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.work.label.LabelDeleteWorker;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.CloudPictures;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The main screen's albums tab: a joined shared album, tapped, opens as the app opens joined albums
 * (the album collection screen) with the other user's items and the members' menu; the user leaves
 * it from its members screen: the owner's album lists one member fewer and the owner's later change
 * doesn't bring it back (a class of its own: the app keeps its first sign-in in a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedAlbumTapTest {

    @Test
    public void aJoinedSharedAlbumShowsTheOtherUsersItemsAndCanBeLeft() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumguest")) {
            SignedInApp.awaitStartRefresh(); // its label sync would store the joined album a second time
            // Another user's album of two pictures, shared through its link and joined on another device.
            String host = "teodora" + app.user;
            String piazza = ServerInput.uploadAs(app, host, "picture", "piazza.jpg", "image/jpeg", CloudPictures.image("jpg", 40, 30));
            String banda = ServerInput.uploadAs(app, host, "picture", "banda.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 40));
            String album = ServerInput.postAs(app, host, "label?action=save", "{\"data\":{\"name\":\"Festa di paese\",\"items\":["
                    + piazza + "," + banda + "]}}").replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            ServerInput.postAs(app, host, "media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}");
            String token = ServerInput.postAs(app, host, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            new LabelsSyncManager().syncLabels(); // as a labels push message does (LabelPushHandler)
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the collection loads with an AsyncTask

            AndroidMainScreen screen = ScreenRoute.openMainScreen();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            SignedInApp.await(() -> ShownText.of(screen).contains("Festa di paese"), "the album's card");
            ScreenRoute.forgetStarted();
            ShownText.of(screen); // lays the cards out
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Festa di paese")).performClick();

            AndroidAlbumCollectionScreen shown = ScreenRoute.<AndroidAlbumCollectionScreen>start(ScreenRoute.awaitNextStarted()).get();
            SignedInApp.await(() -> ShownText.find(shown.getWindow().getDecorView(), RecyclerView.class).getChildCount() == 2,
                    "the album's two pictures");
            Menu menu = Shadows.shadowOf(shown).getOptionsMenu();
            assertTrue(menu.findItem(R.id.menu_label_view_members).isVisible());
            assertFalse(menu.findItem(R.id.menu_label_addto).isVisible()); // the album is not collaborative
            assertNull(menu.findItem(R.id.menu_label_rename));
            assertNull(menu.findItem(R.id.menuid_viewconnection)); // no service's grid

            assertTrue(ScreenMenu.choose(shown, R.id.menu_label_view_members));
            AndroidLabelMembersScreen members = ScreenRoute.<AndroidLabelMembersScreen>start(
                    ScreenRoute.awaitStartedForResult(shown, AndroidLabelMembersScreen.class).intent).get();
            assertTrue(ScreenMenu.choose(members, R.id.menu_label_leave));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.awaitWork(LabelDeleteWorker.class.getName());
            assertNull(app.controller().getLabels().getLabelByGuid(album));
            // What the owner's refresh reads: the album's members, the owner alone.
            assertEquals(1, ServerInput.postAs(app, host, "label?action=get", "{}").split("\"userid\"", -1).length - 1);

            // The owner adds a picture (LabelAddItemsWorker's call); the album stays left.
            String fiera = ServerInput.uploadAs(app, host, "picture", "fiera.jpg", "image/jpeg", CloudPictures.image("jpg", 30, 30));
            ServerInput.postAs(app, host, "label?action=add-item", "{\"data\":{\"labelid\":\"" + album + "\",\"items\":[\"" + fiera + "\"]}}");
            new LabelsSyncManager().syncLabels();
            assertNull(app.controller().getLabels().getLabelByGuid(album));
        }
    }
}
