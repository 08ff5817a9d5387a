/*
 * Opens the account settings screen for a signed-in user and picks the logout menu item. It then
 * confirms the dialog with its positive button and checks that the login screen starts and a
 * credential check is marked pending.
 */
package account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logging out from the account screen: LogoutHandler ends the session and leaves for the sign-in flow. */
@RunWith(RobolectricTestRunner.class)
public class LogoutFromAccountSettingsTest {

    @Test
    public void logoutConfirmedOnTheAccountScreenEndsTheSessionAndLeavesTheAccount() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // Clears recorded starts, so the activity awaited after the logout is one that the
            // logout caused.
            ScreenRoute.forgetStarted();
            AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                    Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, null).get();
            assertTrue(ScreenMenu.choose(screen, R.id.menu_account_profile_logout));
            // The latest dialog is taken as the logout confirmation; the cast fails if it is not
            // an AppCompat AlertDialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            Intent next = ScreenRoute.awaitNextStarted();
            assertTrue(app.controller().getConfiguration().isCredCheckPending());
            assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
        }
    }
}
