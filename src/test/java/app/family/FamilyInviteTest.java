/*
 * Signs in as alice and saves a family, then opens the invite screen by its screen ID. The test
 * types an address, taps the add button and confirms with the menu's OK item. It then polls the
 * server until the family's answer holds that address as an invitation.
 */
package app.family;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gallavio.android.activities.AndroidFamilyInviteScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inviting a member to the user's family from the invite screen sends the invitation to the server. */
@RunWith(RobolectricTestRunner.class)
public class FamilyInviteTest {

    @Test
    public void invitingAnAddressSendsTheInvitationForTheFamily() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            ScreenRoute.forgetStarted();
            AndroidFamilyInviteScreen screen = ScreenRoute.<AndroidFamilyInviteScreen>open(
                    Controller.ScreenID.INVITE_FAMILY_MEMBERS_SCREEN_ID, null).get();
            ((EditText) screen.findViewById(R.id.familyinviteedittext)).setText("bob@example.com");
            // The address is only added to the list by this button. Choosing OK afterwards sends
            // what was added.
            screen.findViewById(R.id.familyinvite_add_button).performClick();
            assertTrue(ScreenMenu.choose(screen, R.id.menu_invite_ok));
            // Sending is not immediate, so the server is polled until the quoted email field shows
            // up.
            SignedInApp.await(() -> ServerInput.answers(app, "family?action=get", "\"email\":\"bob@example.com\""),
                    "invitation on the server");
        }
    }
}
