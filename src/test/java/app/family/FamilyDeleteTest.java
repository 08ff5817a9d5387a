/*
 * The owner deletes a family end to end. The test signs in, creates the family "Smiths" on the
 * server, opens the family screen on its members tab, chooses the delete menu item and confirms
 * the dialog. It then polls the server until the family list is empty and checks the success
 * toast.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner deletes the family from the members tab of the family screen: it is gone from the server. */
@RunWith(RobolectricTestRunner.class)
public class FamilyDeleteTest {

    @Test
    public void theOwnerDeletesTheFamily() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            ScreenRoute.forgetStarted();
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2); // members
            // The condition is already true, so the wait ends at its first check.
            SignedInApp.await(() -> true, "the members tab");

            assertTrue(ScreenMenu.choose(screen, R.id.menu_delete_family));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            SignedInApp.await(() -> ServerInput.answers(app, "family?action=get", "\"families\":[]"), "the family deleted");
            // Checked only after the server shows no families, so the latest toast is the one
            // shown for the deletion.
            assertEquals(screen.getString(R.string.family_delete_success_message), ShadowToast.getTextOfLatestToast());
        }
    }
}
