/*
 * Drives the owner's row menus and options menu on the family screen's members tab. Alice and a
 * second user both save first and last names, so their rows show full names. Alice sends two
 * invitations, and the second user accepts with the first token from that answer. The test then
 * checks the options menu and carol's invitation row. Next it removes Bob and waits for the screen
 * to refresh back to its first tab. Finally it edits Alice's own profile from her row and waits
 * for the new name on the server.
 */
package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.SimpleEditProfileActivity;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.RowMenu;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.ui.family.FamilyActivity;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The family owner's members tab: a member's row removes him, an invitation's row cancels or sends
 * again, the owner's own row opens Edit my profile, which saves a changed name; the tab's menu holds
 * no item that does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyMemberMenusTest {

    @Test
    public void theOwnerUsesTheRowMenusOfTheMembersTab() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // Bob's user ID is built from alice's, so it is unique to this run's user.
            String bob = "bob-of-" + app.user;
            // Saving Bob's first and last name is what lets his row be found by the text "Bob
            // Stone".
            ServerInput.postAs(app, bob, "profile/generic?action=save", "{\"data\":{\"firstname\":\"Bob\",\"lastname\":\"Stone\"}}");
            ServerInput.post(app, "profile/generic?action=save", "{\"data\":{\"firstname\":\"Alice\",\"lastname\":\"Smith\"}}");
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            // The lazy .*? keeps the first token in the answer. Bob accepts with it, and carol's
            // invitation stays pending.
            String token = ServerInput.post(app, "family/invite?action=send",
                    "{\"data\":{\"invites\":[{\"email\":\"bob@example.com\"},{\"email\":\"carol@example.com\"}]}}")
                    .replaceAll("(?s).*?\"token\":\"([^\"]+)\".*", "$1");
            ServerInput.postAs(app, bob, "family/invite?action=accept&token=" + token, "{}");

            ScreenRoute.forgetStarted();
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            ViewPager tabs = screen.findViewById(R.id.view_pager);
            tabs.setCurrentItem(2);
            SignedInApp.await(() -> ShownText.of(screen).contains("Bob Stone"), "Bob listed");

            // Fails on any visible item that is either invite OK or pin to family. The item's
            // title is the failure message.
            Menu menu = shadowOf(screen).getOptionsMenu();
            for (int i = 0; i < menu.size(); i++) {
                int id = menu.getItem(i).getItemId();
                assertFalse(menu.getItem(i).getTitle().toString(), menu.getItem(i).isVisible()
                        && (id == R.id.menu_invite_ok || id == R.id.menuid_pin_to_family));
            }
            // Carol's row is an invitation, so it offers resend but no remove-member item.
            assertNull(RowMenu.item(screen, "carol@example.com", R.id.menuid_familymember_remove));
            assertNotNull(RowMenu.item(screen, "carol@example.com", R.id.menuid_familyinvite_resend));

            // Removing a member needs confirmation. The positive button of the latest dialog
            // carries it out.
            assertTrue(RowMenu.choose(screen, "Bob Stone", R.id.menuid_familymember_remove));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Polls until the server's family answer no longer holds Bob's ID.
            SignedInApp.await(() -> !ServerInput.answers(app, "family?action=get", bob), "Bob removed on the server");
            SignedInApp.await(() -> tabs.getCurrentItem() == 0, "the family screen refreshed"); // on its first tab
            // After the refresh the screen is back on tab 0, so the members tab is selected again
            // before the list is read.
            tabs.setCurrentItem(2);
            SignedInApp.await(() -> ShownText.of(screen).contains("Alice Smith") && !ShownText.of(screen).contains("Bob Stone"),
                    "Bob gone from the list");

            // Cleared right before the choice so that the next awaited start is the screen this
            // choice opens.
            ScreenRoute.forgetStarted();
            assertTrue(RowMenu.choose(screen, "Alice Smith", R.id.menuid_member_me_edit_profile));
            Intent opened = ScreenRoute.awaitNextStarted();
            assertEquals(SimpleEditProfileActivity.class.getName(), opened.getComponent().getClassName());
            SimpleEditProfileActivity profile = ScreenRoute.<SimpleEditProfileActivity>start(opened).get();
            // Takes the first EditText in the profile info fragment, the field the test uses for
            // the first name.
            EditText first = ShownText.find(profile.findViewById(R.id.fragment_profile_info), EditText.class);
            first.setText("Alicia");
            assertTrue(ScreenMenu.choose(profile, R.id.menuid_edit_profile_confirm));
            // The save happens in the background, so the test polls the server's profile for the
            // new name.
            SignedInApp.await(() -> ServerInput.answers(app, "profile/generic?action=get", "Alicia"), "the name saved");
        }
    }
}
