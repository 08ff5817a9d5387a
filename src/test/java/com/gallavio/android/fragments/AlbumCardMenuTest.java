package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An own album's card on the Albums tab offers the album's items (LabelsMenuProvider); its Get link
 * (the server offers the mail service) gives the album a link on the server and hands the link to the
 * system's share chooser, after which the album is shared: its card is no longer "Private" and its
 * screen offers Members and Stop sharing; on a premium plan its Play movie plays the album with the
 * montage player.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumCardMenuTest {

    @Test
    public void theCardOffersTheAlbumsItemsAndGetLinkSharesItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SignedInApp.startWorkManager();
        try (SignedInApp signedIn = SignedInApp.signIn("albums")) {
            Controller.getInstance().getServices().refreshCompletable().blockingAwait();
            signedIn.onPremiumPlan(); // montages are a premium feature
            signedIn.post("profile?action=save", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Ann\"}}}}");
            new ProfileHelper(signedIn.controller()).fetchProfile();
            Albums.synced(signedIn, "Trip", signedIn.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3}));
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CONTACTS",
                    "android.permission.WRITE_CONTACTS", "android.permission.ACCESS_MEDIA_LOCATION");
            AndroidMainScreen screen = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_bar_album);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trip"), "the album's card");

            for (int id : new int[] {R.id.menu_label_get_link, R.id.menu_label_play_montage, R.id.menu_label_setcover, R.id.menu_label_addto,
                    R.id.menu_label_rename, R.id.menu_label_delete}) {
                MenuItem item = RowMenu.item(screen, "Trip", id);
                assertTrue(screen.getResources().getResourceEntryName(id), item != null && item.isVisible());
            }
            assertFalse(RowMenu.item(screen, "Trip", R.id.menu_label_view_members).isVisible()); // not shared yet

            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(screen, "Trip", R.id.menu_label_get_link));
            // Asked whether members may add items: not now.
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Intent chooser = ScreenRoute.awaitNextStarted();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            String onServer = signedIn.get("label?action=get");
            String setId = onServer.replaceAll("(?s).*\"setid\":\"?(\\d+).*", "$1");
            assertTrue(onServer + " " + link, link.contains("action=open&id=" + setId));
            new LabelsSyncManager().syncLabels(); // the refresh, as a labels push message starts it
            SignedInApp.await(() -> !ShownText.of(screen).contains("Private"), "the card no longer Private");

            // Play movie plays the album's story, which the RealTimes SDK refuses here (its licence check).
            assertTrue(RowMenu.choose(screen, "Trip", R.id.menu_label_play_montage));
            SignedInApp.await(() -> "The story could not be played".equals(ShadowToast.getTextOfLatestToast()), "the player's answer");

            // The album's screen offers its Members and Stop sharing.
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Trip")).performClick();
            AndroidAlbumView album = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            assertNotNull(ScreenMenu.shown(album, R.id.menu_label_view_members));
            assertNotNull(ScreenMenu.shown(album, R.id.menu_label_remove_share));
        }
    }
}
