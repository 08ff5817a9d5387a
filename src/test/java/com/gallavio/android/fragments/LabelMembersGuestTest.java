/*
 * Builds a shared album owned by a second server account and joins it as the signed-in user
 * through its token. Syncing labels then stores the album on the device. The test opens the
 * members screen through the sync manager with the album's local id. It checks the guest's view:
 * the owner is listed, the collaboration group is gone, and the menu has Leave but no Remove
 * share.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.gallavio.android.activities.AndroidLabelMembersScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The members screen of an album the user joined (not owns): the owner is listed, the guest gets
 * no collaboration switch (only the owner of a shared album may change it) and the guest menu,
 * whose item leaves the album (and none stops the owner's sharing).
 */
@RunWith(RobolectricTestRunner.class)
public class LabelMembersGuestTest {

    @Test
    public void aGuestSeesTheOwnerButNoCollaborationSwitch() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("member")) {
            // A second account named after the signed-in user; postAs acts as it directly on the
            // server.
            String owner = "owner" + app.user;
            postAs(app, owner, "profile?action=save", "{\"data\":{\"user\":{\"generic\":{\"firstname\":\"Olga\"}}}}");
            // Keeps the digits after "labelid", quoted or not; for example {"labelid":"42"} gives
            // 42. With no match, replaceAll returns the whole response unchanged.
            String album = postAs(app, owner, "label?action=save", "{\"data\":{\"name\":\"Trip\"}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            // A media set for the new label is saved before the owner's labels are read for the
            // token.
            postAs(app, owner, "media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}");
            // (?s) lets .* cross newlines, and the greedy leading .* makes the last "token" in the
            // response the one captured.
            String token = postAs(app, owner, "label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            app.post("label?action=join&token=" + token, "{}");
            // The sync stores the joined album as a local Label; its local getId, not the server
            // id, is what the screen's data carries.
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(album);

            // Cleared before showScreenWithData, so awaitNextStarted returns the members screen's
            // intent.
            ScreenRoute.forgetStarted();
            Map<String, Object> data = new Hashtable<>();
            data.put("EXTRA_LABEL_ID", label.getId());
            app.controller().getSyncManager().showScreenWithData(Controller.ScreenID.LABEL_MEMBERS_SCREEN_ID, data);
            Intent intent = ScreenRoute.awaitNextStarted();
            AndroidLabelMembersScreen screen = ScreenRoute.<AndroidLabelMembersScreen>start(intent).get();
            // The members load after the screen starts, so it waits for the owner's first name
            // before checking the rest.
            SignedInApp.await(() -> ShownText.of(screen).contains("Olga"), "the owner listed");

            // GONE on the group, and the switch not shown: a guest gets no collaboration control.
            assertEquals(View.GONE, screen.findViewById(R.id.enableDisableCollaboration_group).getVisibility());
            assertFalse(screen.findViewById(R.id.enableDisableCollaboration_switch).isShown());
            assertNotNull(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.menu_label_leave));
            assertNull(Shadows.shadowOf(screen).getOptionsMenu().findItem(R.id.menu_label_remove_share));
        }
    }

    /**
     * POSTs JSON as any account using Basic credentials and returns the body as UTF-8.
     * getInputStream throws IOException on an HTTP error status, and that fails the test.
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
