package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Table;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * AndroidReceiveShare's rules for shared text: the user names the file; characters a file name
 * can't hold are dropped, and the text is imported as a file of the files source (256); a name
 * left empty by that is refused and nothing is imported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiveShareRulesTest {

    @Test
    public void sharedTextIsSavedUnderTheTypedNameWithoutForbiddenCharacters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SignedInApp signedIn = SignedInApp.signIn("textsharer")) {
            Shadows.shadowOf(app).clearNextStartedActivities();
            Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setClassName(app, AndroidReceiveShare.class.getName())
                    .putExtra(Intent.EXTRA_TEXT, "buy milk");
            Robolectric.buildActivity(AndroidReceiveShare.class, send).setup();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText name = nameDialog.findViewById(com.gallavio.zefiro.R.id.alert_dialog_edit_text);
            name.setText("shop/list?.txt");
            nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent next = ScreenRoute.awaitNextStarted();
            assertEquals(AndroidHomeScreen.class.getName(), next.getComponent().getClassName());
            assertTrue(SignedInApp.rows(Controller.getInstance().getConnector().getSourceById(256).getActiveTable(), "name")
                    .contains("shoplist.txt"));
        }
    }

    @Test
    public void aNameMadeOnlyOfForbiddenCharactersKeepsTheScreenOpenAndImportsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_MEDIA_LOCATION");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .setClassName(app, AndroidReceiveShare.class.getName())
                .putExtra(Intent.EXTRA_TEXT, "buy milk");
        AndroidReceiveShare screen = Robolectric.buildActivity(AndroidReceiveShare.class, send).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Table files = Controller.getInstance().getConnector().getSourceById(256).getActiveTable();
        int filesBefore = SignedInApp.rows(files, "name").size();

        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(com.gallavio.zefiro.R.id.alert_dialog_edit_text)).setText("/?*");
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
        // No import started: it would have put up its progress dialog.
        assertSame(nameDialog, ShadowDialog.getLatestDialog());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        assertEquals(filesBefore, SignedInApp.rows(files, "name").size());
    }
}
