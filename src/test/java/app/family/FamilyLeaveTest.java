/*
 * Has a user who joined another user's family leave it from the family screen. The owner, whose ID
 * is built from the signed-in user's, saves the family and invites bob's address. The token is cut
 * from that answer and bob accepts it. The test then opens the members tab, chooses the exit item
 * and confirms the dialog. It waits until bob's family list is empty, then checks that the owner's
 * family still lists the owner and no longer lists bob.
 */
package app.family;

import static org.junit.Assert.assertFalse;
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

/** A member who joined another user's family leaves it from the family screen; the family stays with its owner. */
@RunWith(RobolectricTestRunner.class)
public class FamilyLeaveTest {

    @Test
    public void aMemberLeavesTheFamily() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("bob")) {
            String owner = "owner-of-" + app.user;
            ServerInput.postAs(app, owner, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            String token = ServerInput.postAs(app, owner, "family/invite?action=send",
                    "{\"data\":{\"invites\":[{\"email\":\"bob@example.com\"}]}}").replaceAll("(?s).*\"token\":\"([^\"]+)\".*", "$1");
            ServerInput.post(app, "family/invite?action=accept&token=" + token, "{}");
            ScreenRoute.forgetStarted();
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2); // members
            SignedInApp.await(() -> true, "the members tab");

            // Leaving needs confirmation. The dialog's positive button is what sends the request.
            assertTrue(ScreenMenu.choose(screen, R.id.menu_exit_family));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            // The request runs in the background, so the test polls until the server answers bob
            // with an empty families list.
            SignedInApp.await(() -> ServerInput.answers(app, "family?action=get", "\"families\":[]"), "the family left");
            String ownersFamily = ServerInput.postAs(app, owner, "family?action=get", "{}");
            // The owner must still be listed, which shows that leaving did not remove the whole
            // family.
            assertTrue(ownersFamily.contains("\"userid\":\"" + owner + "\""));
            assertFalse(ownersFamily.contains("\"userid\":\"" + app.user + "\""));
        }
    }
}
