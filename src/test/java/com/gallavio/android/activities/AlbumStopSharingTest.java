package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import androidx.work.WorkInfo;

import com.gallavio.android.work.label.LabelRemoveShareWorker;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import app.platform.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An album with a link opens in its own screen (AndroidAlbumView, an AndroidEditableLabelView, as the
 * labels list opens it); Stop sharing there, confirmed, takes the album's links off the server and the
 * work ends done; the screen then no longer offers Stop sharing. A member's Stop sharing is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumStopSharingTest {

    @Test
    public void stopSharingOnTheAlbumsScreenRemovesItsLink() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("album")) {
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            String album = app.post("label?action=save", "{\"data\":{\"name\":\"Trip\",\"items\":[" + item + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            // The album's link, as the app's Get link asks for it (MediaSetSapiManager.saveForLabel).
            app.post("media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}");
            app.post("media/set?action=save", "{\"data\":{\"set\":{\"labelid\":" + album + "}}}"); // asked twice
            // A member's Stop sharing (LabelRemoveShareWorker's call from her phone) is refused.
            String member = "marta" + app.user;
            String token = app.get("label?action=get").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            ServerInput.postAs(app, member, "label?action=join&token=" + token, "{}");
            String refused = ServerInput.postAs(app, member, "label?action=remove-from-sets", "{\"data\":{\"labelid\":" + album + "}}");
            assertTrue(refused, refused.contains("\"error\""));
            assertTrue(app.get("label?action=get").contains("\"setid\""));
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(album);

            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(label, false);
            Intent intent = ScreenRoute.awaitNextStarted();
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(intent).get();
            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_remove_share));

            Dialog confirm = ShadowDialog.getLatestDialog();
            String action = screen.getString(R.string.share_label_remove_action);
            ShownText.clickableAncestor(ShownText.withText(confirm.getWindow().getDecorView(), action)).performClick();

            assertEquals(WorkInfo.State.SUCCEEDED,
                    SignedInApp.awaitWork(LabelRemoveShareWorker.class.getName()).get(0).getState());
            String onServer = app.get("label?action=get");
            assertFalse(onServer, onServer.contains("\"setid\""));
            String links = app.post("media/set?action=list-media-sets", "{}");
            assertTrue(links, links.contains("\"links\":[]")); // both links gone
            SignedInApp.await(() -> ScreenMenu.shown(screen, R.id.menu_label_remove_share) == null, "Stop sharing no longer offered");
        }
    }
}
