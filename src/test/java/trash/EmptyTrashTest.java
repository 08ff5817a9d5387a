/*
 * Checks that emptying the trash from the account screen deletes only trashed items on the server.
 * The test signs in, uploads two pictures and soft-deletes one of them. It then opens the account
 * settings screen on tab 1, picks the empty-trash menu entry and confirms the dialog. Finally it
 * polls the server's trash and media counts through the count helper.
 */
package trash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Emptying the trash from the storage tab of the account screen (menu, then the dialog's OK): the
 * server deletes the trashed items for good and keeps the others.
 */
@RunWith(RobolectricTestRunner.class)
public class EmptyTrashTest {

    @Test
    public void emptyingTheTrashDeletesTheTrashedItemsOnTheServer() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String trashed = app.upload("picture", "old.jpg", "image/jpeg", new byte[] {1, 2});
            app.upload("picture", "kept.jpg", "image/jpeg", new byte[] {3, 4});
            // Only the first upload goes to the trash, so the second is the one item the final
            // media count expects the server to keep.
            app.post("media?action=delete&softdelete=true", "{\"data\":{\"ids\":[" + trashed + "]}}");
            Bundle extras = new Bundle();
            extras.putInt("TABID", 1);
            AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                    Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, extras).get();

            assertTrue(ScreenMenu.choose(screen, R.id.menu_account_storage_empty_trash));
            SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, "the empty-trash dialog");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Delete every item in the trash for good? This can't be undone.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals("Empty trash", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The emptying finishes after the click returns, so the test polls the server instead
            // of reading the count once.
            SignedInApp.await(() -> count(app, "trash?action=count") == 0, "the trash emptied");
            SignedInApp.await(() -> "The trash has been emptied.".equals(ShadowToast.getTextOfLatestToast()),
                    "the emptied trash told");
            assertEquals(1, count(app, "media?action=count"));
        }
    }

    /**
     * The (?s) flag lets dot cross newlines, and the greedy lead keeps the last "count" field, so
     * {"data":{"count":3}} yields 3. A body without such a field is returned whole and parseInt
     * throws. The IOException is rethrown unchecked so the helper can be called inside await's
     * lambdas.
     */
    private static int count(SignedInApp app, String path) {
        try {
            return Integer.parseInt(app.get(path).replaceAll("(?s).*\"count\":(\\d+).*", "$1"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
