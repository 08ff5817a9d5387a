/*
 * The owner names herself and shares an album of one picture, and a second account joins it
 * through the token. A refresh and a label sync bring the album to the device. The test opens the
 * album, reaches its members screen from the Members menu item, and waits until the guest is
 * listed beside the owner. It then flips the collaboration switch and polls the server for the
 * collaborative flag. Last, it stops sharing through the confirmation dialog, waits for the
 * worker, and checks the album's link is gone.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.gallavio.android.activities.AndroidAlbumView;
import com.gallavio.android.activities.AndroidLabelMembersScreen;
import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.domain.profile.ProfileHelper;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import app.platform.ServiceLocator;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The members screen of a shared album (AndroidLabelMembersScreen with LabelMembersFragment), opened
 * with the album screen's Members, lists the album's members as the server gives them, its
 * collaboration switch makes the album collaborative on the server and its Stop sharing, confirmed,
 * takes the album's link off the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelMembersScreenTest {

    @Test
    public void theMembersScreenListsTheMembersAndTogglesCollaboration() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("owner")) {
            app.post("profile?action=save", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Ann\"}}}}");
            // Fetching the profile after saving it on the server lets the device show the owner's
            // first name in the list.
            new ProfileHelper(app.controller()).fetchProfile();
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // Keeps the digits after "labelid", quoted or not; an unmatched response comes back
            // whole.
            String album = app.post("label?action=save", "{\"data\":{\"name\":\"Trip\",\"items\":[" + item + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            app.post("media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}");
            // Greedy .* with (?s) captures the last token in the owner's label list.
            String token = app.get("label?action=get").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            String guest = "guest" + app.user;
            // The guest's first and last name are saved before joining; the member list must later
            // show both.
            postAs(app, guest, "profile?action=save", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Bob\",\"lastname\":\"Guest\"}}}}");
            postAs(app, guest, "label?action=join&token=" + token, "{}");
            // Asks the refresh scheduler for one refresh and waits, by name, for the worker it
            // runs before syncing labels.
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(album);

            // Cleared before each start, so every awaitNextStarted returns the screen opened just
            // after it.
            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(label, false);
            AndroidAlbumView albumScreen = ScreenRoute.<AndroidAlbumView>start(ScreenRoute.awaitNextStarted()).get();
            ScreenRoute.forgetStarted();
            assertTrue(ScreenMenu.choose(albumScreen, R.id.menu_label_view_members));
            Intent intent = ScreenRoute.awaitNextStarted();
            // Confirms the Members menu item started the members screen, not another activity.
            assertEquals(AndroidLabelMembersScreen.class.getName(), intent.getComponent().getClassName());
            AndroidLabelMembersScreen screen = ScreenRoute.<AndroidLabelMembersScreen>start(intent).get();
            // Waits for the guest's full name, since the member list comes from the server later;
            // the owner's name is then read from the same text.
            SignedInApp.await(() -> ShownText.of(screen).contains("Bob Guest"), "the guest listed");
            String shown = ShownText.of(screen);
            assertTrue(shown, shown.contains("Ann"));

            View group = screen.findViewById(R.id.enableDisableCollaboration_group);
            // The owner gets a visible collaboration group, unlike a guest.
            assertEquals(View.VISIBLE, group.getVisibility());
            ((SwitchCompat) screen.findViewById(R.id.enableDisableCollaboration_switch)).performClick();
            // Polled, because the switch's change reaches the server after the click returns.
            SignedInApp.await(() -> ServerInput.answers(app, "label?action=get", "\"collaborative\":\"true\""), "collaborative on the server");

            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_remove_share));
            // The Stop sharing item only opens a dialog; nothing is removed until its confirm
            // button is clicked.
            View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            // Finds the button's text in the dialog's decor view and clicks the nearest clickable
            // ancestor, since the text view alone may not take the click.
            ShownText.clickableAncestor(ShownText.withText(confirm, screen.getString(R.string.share_label_remove_action))).performClick();
            // Removing the share runs as background work, so the check waits for that worker
            // first.
            SignedInApp.awaitWork(LabelRemoveShareWorker.class.getName());
            // With the share gone, the owner's labels no longer carry a "setid".
            assertFalse(app.get("label?action=get").contains("\"setid\""));
        }
    }

    /**
     * POSTs JSON as the named account with Basic credentials and returns the response body as
     * UTF-8. An HTTP error status makes getInputStream throw, and that fails the test.
     */
    private static String postAs(SignedInApp app, String user, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + "/sapi/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":password").getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
