/*
 * Runs in two halves against one album synced for its owner. First another account joins the album
 * by its share token and posts a rename and a delete; after a label sync, the local name must be
 * unchanged. Then the owner renames and deletes the album through its screen's menu, and the work
 * each dialog queues is awaited before the server's label list is read back.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.work.label.LabelDeleteWorker;
import com.gallavio.android.work.label.LabelRenameWorker;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A member's rename and delete of the user's shared album (the calls LabelRenameWorker and
 * LabelDeleteWorker send, from the member's phone) leave the album as the user has it; the user, its
 * owner, still renames and deletes it from the album's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedAlbumOwnerChangesTest {

    @Test
    public void onlyTheOwnerRenamesAndDeletesTheAlbum() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("albumowner")) {
            // The three bytes only give the album an item id; their content is never read.
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            Label label = Albums.synced(app, "Trip", item);
            String member = "marta" + app.user;
            // The greedy leading .* makes the capture take the last token in the response, and
            // (?s) lets it cross line breaks; with no token present, the whole response is left
            // unchanged.
            String token = app.post("label?action=get", "{}").replaceAll("(?s).*\"token\":\"(\\w+)\".*", "$1");
            ServerInput.postAs(app, member, "label?action=join&token=" + token, "{}");
            ServerInput.postAs(app, member, "label?action=save", "{\"data\":{\"labelid\":\"" + label.getGuid() + "\",\"name\":\"Mine\"}}");
            ServerInput.postAs(app, member, "label?action=delete&labelid=" + label.getGuid(), "{}");
            // The sync pulls the server's labels into the client, so the local name shows whatever
            // the member's calls changed.
            new LabelsSyncManager().syncLabels();
            assertEquals("Trip", app.controller().getLabels().getLabelByGuid(label.getGuid()).getName());

            ScreenRoute.forgetStarted();
            // openLabel starts the album screen; its intent is awaited and built, so the menu used
            // below belongs to the opened album.
            app.controller().getSyncManager().openLabel(app.controller().getLabels().getLabelByGuid(label.getGuid()), false);
            Intent intent = ScreenRoute.awaitNextStarted();
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(intent).get();
            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_rename));
            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) nameDialog.findViewById(R.id.alert_dialog_edit_text)).setText("Holidays");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The rename runs in LabelRenameWorker, so the server's list is read only after that
            // work has finished.
            SignedInApp.awaitWork(LabelRenameWorker.class.getName());
            assertTrue(app.post("label?action=get", "{}").contains("\"Holidays\""));

            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_delete));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            SignedInApp.awaitWork(LabelDeleteWorker.class.getName());
            // The delete must remove the renamed name from anywhere in the owner's label list.
            assertFalse(app.post("label?action=get", "{}").contains("Holidays"));
        }
    }
}
