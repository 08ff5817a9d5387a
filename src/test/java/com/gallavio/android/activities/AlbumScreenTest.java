/*
 * Creates an album by posting a label save to the server and takes its id from the reply. It waits
 * for the refresh work, syncs labels and looks the album up by that id, then opens it. It checks
 * the started activity's class, waits for the name and keeps the date line. It then renames the
 * album through the menu's dialog, checks the header, the toolbar and the date line, and reads the
 * delete confirmation.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import com.gallavio.client.source.Label;
import com.gallavio.client.source.LabelsSyncManager;
import com.gallavio.zefiro.R;
import app.platform.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An album of the user's cloud library opens (AndroidDisplayManager.openLabel, as the labels
 * list does) in the gallery's album screen (AndroidAlbumView, an AndroidEditableLabelView), which
 * shows the album's name and date line; renamed there, the album's screen shows its new name over the
 * same date line and its Delete names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumScreenTest {

    @Test
    public void anAlbumOpensInTheAlbumScreen() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("album")) {
            String item = app.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3});
            // The regex keeps the digits after "labelid", quoted or not; if the reply holds no
            // labelid, replaceAll returns the whole reply and the lookup by that id finds nothing.
            String album = app.post("label?action=save", "{\"data\":{\"name\":\"Trip\",\"items\":[" + item + "]}}")
                    .replaceAll("(?s).*\"labelid\":\"?(\\d+)\"?.*", "$1");
            // The refresh work is awaited before syncLabels, so getLabelByGuid runs on the labels
            // synced after it.
            ServiceLocator.getRefreshScheduler().onItemSelected(2048);
            SignedInApp.awaitWork("SingleRefreshWork");
            new LabelsSyncManager().syncLabels();
            Label label = app.controller().getLabels().getLabelByGuid(album);

            ScreenRoute.forgetStarted();
            app.controller().getSyncManager().openLabel(label, false);
            Intent intent = ScreenRoute.awaitNextStarted();
            // The class is checked before the activity is started, so a wrong target fails here
            // with both class names shown.
            assertEquals(AndroidAlbumView.class.getName(), intent.getComponent().getClassName());
            AndroidAlbumView screen = ScreenRoute.<AndroidAlbumView>start(intent).get();
            SignedInApp.await(() -> ShownText.of(screen).contains("Trip"), "the album's name");
            String shown = ShownText.of(screen);
            assertTrue(shown, shown.contains("Trip"));
            TextView date = screen.findViewById(R.id.cover_txt_album_date);
            String dateLine = date.getText().toString();
            // The date line is kept before the rename so it can be compared with the header
            // afterwards.
            assertFalse(dateLine.isEmpty());

            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_rename));
            // The rename dialog is taken as the latest dialog right after the menu choice, with no
            // wait.
            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) nameDialog.findViewById(R.id.alert_dialog_edit_text)).setText("Holidays");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            TextView name = screen.findViewById(R.id.cover_txt_album_name);
            // Polls, since the new name need not be shown at the moment of the click.
            SignedInApp.await(() -> "Holidays".equals(name.getText().toString()), "the album's new name shown");
            assertEquals("Holidays", String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
            assertEquals(dateLine, date.getText().toString()); // the header keeps its date line

            assertTrue(ScreenMenu.choose(screen, R.id.menu_label_delete));
            // The exact confirmation text, naming the new name, must be found in the latest
            // dialog's view tree.
            assertNotNull(ShownText.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    "Delete Holidays? The items in it are not deleted."));
        }
    }
}
