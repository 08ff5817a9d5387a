/*
 * Drives the owner's row menu for one pending invitation on the family screen's members tab. The
 * test signs in as alice and uses server input to create a family and two invitations. It then
 * opens the screen and picks Send again and then Cancel invitation on carol's row, in that order.
 * After each choice it waits for the matching toast and for the listed text, then checks the
 * server's family answer. Bob's invitation serves as the control, listed after both steps.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The owner's menu of a pending invitation on the family's members tab: Send again keeps one
 * invitation per address and every pending one listed; Cancel invitation takes the row away.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyInviteRowMenuTest {

    @Test
    public void sendAgainKeepsTheListAndCancelRemovesTheRow() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The family has to be saved before invitations can be sent for it.
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            ServerInput.post(app, "family/invite?action=send",
                    "{\"data\":{\"invites\":[{\"email\":\"bob@example.com\"},{\"email\":\"carol@example.com\"}]}}");
            ScreenRoute.forgetStarted();
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2); // members
            // The list fills in after the screen opens, so the test waits for carol's row before
            // using its menu.
            SignedInApp.await(() -> ShownText.of(screen).contains("carol@example.com"), "carol's invitation listed");

            assertTrue(RowMenu.choose(screen, "carol@example.com", R.id.menuid_familyinvite_resend));
            // The expected toast text is read from the app's string resources, so the check
            // follows any change to the wording.
            String sent = screen.getString(R.string.family_resend_invitation_successful);
            SignedInApp.await(() -> sent.equals(ShadowToast.getTextOfLatestToast()), "the invitation sent again");
            SignedInApp.await(() -> ShownText.of(screen).contains("bob@example.com"), "bob's invitation still listed");
            // The server's answer is also passed as the failure message, so a failing count shows
            // the whole family.
            String family = ServerInput.post(app, "family?action=get", "{}");
            assertEquals(family, 1, family.split("carol@example.com", -1).length - 1);

            // The same row is used again after the resend, which shows the row is still there to
            // cancel.
            assertTrue(RowMenu.choose(screen, "carol@example.com", R.id.menuid_familyinvite_remove));
            String canceled = screen.getString(R.string.family_remove_invitation_successful);
            SignedInApp.await(() -> canceled.equals(ShadowToast.getTextOfLatestToast()), "the invitation canceled");
            SignedInApp.await(() -> !ShownText.of(screen).contains("carol@example.com"), "carol's row gone");
            assertTrue(ShownText.of(screen).contains("bob@example.com"));
            // The server must no longer hold carol's invitation, not just the screen.
            assertFalse(ServerInput.post(app, "family?action=get", "{}").contains("carol@example.com"));
        }
    }
}
