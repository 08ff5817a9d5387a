package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The link permissions of a folder: the user turns the password on, types one and saves; the
 * folder's link on the server, the one already shared, is then password protected.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the screen asks the server's capabilities, fetched at app start
public class LinkPermissionsScreenTest {

    @Test
    public void aPasswordSetOnTheScreenProtectsTheFolderLink() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.onPremiumPlan(); // secure links are the premium plan's
            String folderId = app.get("media/folder?action=get").replaceAll("(?s).*?\"id\":(\\d+).*", "$1");
            // The folder's link, shared already.
            String url = ServerInput.post(app, "link/folder?action=create", "{\"data\":{\"folderid\":" + folderId + "}}")
                    .replaceAll("(?s).*\"url\":\"([^\"]+)\".*", "$1");
            // As FolderEntryBaseMenuCallback.startLinkPermissionsScreen opens it.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LinkPermissionsScreen.class)
                    .putExtra("folderid", folderId).putExtra("editing", true);
            LinkPermissionsScreen screen = Robolectric.buildActivity(LinkPermissionsScreen.class, intent).setup().get();

            String shown = com.gallavio.testsupport.ShownText.of(screen);
            assertTrue(shown, shown.contains("Expiration date") && shown.contains("Password"));
            ((Switch) screen.findViewById(R.id.passwordswitch)).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.linkpassword)).setText("s3cret");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            SignedInApp.await(() -> {
                try {
                    return app.post("link?action=get", "{\"data\":{}}")
                            .matches("(?s).*\"folderid\":" + folderId + ",[^}]*\"password\":true.*");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }, "a password protected link of the folder");
            // The link shared is the one protected: the folder keeps its one link.
            String links = app.post("link?action=get", "{\"data\":{}}");
            assertEquals(links, 1, links.split("\"folderid\"", -1).length - 1);
            assertTrue(links, links.contains("\"url\":\"" + url + "\""));
            assertTrue(((Switch) screen.findViewById(R.id.passwordswitch)).isChecked());
        }
    }
}
