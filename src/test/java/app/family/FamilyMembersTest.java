package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
import com.gallavio.client.controller.Controller;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

/**
 * The family screen's members tab lists the members who joined and the invitations still pending. Its
 * "Invite a member" (the server's version has invite via link) shares the family's link, which no members
 * tab lists as an invitation and which still lets a member join.
 * Opened again, the screen builds its menu with the cast item set up for the cast devices the first
 * one started looking for (CastMenuHelper).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (FAMILY_VIA_A2A_INVITATION) at its start
public class FamilyMembersTest {

    @Test
    public void theMembersTabListsMembersAndPendingInvitations() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            String bob = "bob-of-" + app.user;
            ServerInput.postAs(app, bob, "profile/generic?action=save", "{\"data\":{\"firstname\":\"Bob\",\"lastname\":\"Stone\"}}");
            ServerInput.post(app, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            String token = ServerInput.post(app, "family/invite?action=send",
                    "{\"data\":{\"invites\":[{\"email\":\"bob@example.com\"},{\"email\":\"carol@example.com\"}]}}")
                    .replaceAll("(?s).*?\"token\":\"([^\"]+)\".*", "$1");
            ServerInput.postAs(app, bob, "family/invite?action=accept&token=" + token, "{}");

            ScreenRoute.forgetStarted();
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);

            SignedInApp.await(() -> ShownText.of(screen).contains("Bob"), "Bob listed");
            String shown = ShownText.of(screen);
            assertTrue(shown.contains("carol@example.com"));
            assertTrue(shown, shown.contains("Pending, expires in"));
            // Invite via link: the user taps Invite a member, and the app shares the family's link.
            ScreenRoute.forgetStarted();
            ShownText.clickableAncestor(ShownText.withText(screen.getWindow().getDecorView(), "Invite a member")).performClick();
            ShadowActivity.IntentForResult asked = ScreenRoute.awaitStartedForResult(screen, IntroduceYourselfEditProfileActivity.class);
            IntroduceYourselfEditProfileActivity intro = ScreenRoute.<IntroduceYourselfEditProfileActivity>start(asked.intent).get();
            ShownText.find(intro.findViewById(R.id.fragment_profile_info), EditText.class).setText("Alice");
            assertTrue(ScreenMenu.choose(intro, R.id.menuid_edit_profile_confirm));
            ScreenRoute.forgetStarted();
            Shadows.shadowOf(screen).receiveResult(asked.intent, Shadows.shadowOf(intro).getResultCode(), Shadows.shadowOf(intro).getResultIntent());
            Intent chooser = ScreenRoute.awaitNextStarted();
            assertEquals(chooser.toString(), Intent.ACTION_CHOOSER, chooser.getAction());
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(text, text.contains("/client-action/family/invite/?familyInvite="));
            String link = text.replaceAll("(?s).*familyInvite=(\\w+).*", "$1");

            ScreenRoute.forgetStarted();
            FamilyActivity again = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            assertTrue(castItemSetUp(again));
            ((ViewPager) again.findViewById(R.id.view_pager)).setCurrentItem(2);
            SignedInApp.await(() -> ShownText.of(again).contains("Bob"), "Bob listed again");
            assertFalse(ShownText.of(again), ShownText.of(again).contains("link\n"));
            // The link still lets a member join.
            String dan = "dan-of-" + app.user;
            ServerInput.postAs(app, dan, "family/invite?action=accept&token=" + link, "{}");
            assertTrue(ServerInput.answers(app, "family?action=get", dan));
        }
    }

    /** Whether the screen's menu has a cast item whose route button looks for cast devices. */
    private static boolean castItemSetUp(FamilyActivity screen) {
        Menu menu = Shadows.shadowOf(screen).getOptionsMenu();
        MenuItem cast = menu == null ? null : menu.findItem(R.id.media_route_menu_item_chromecast);
        ActionProvider button = cast == null ? null : MenuItemCompat.getActionProvider(cast);
        return button instanceof MediaRouteActionProvider && !((MediaRouteActionProvider) button).getRouteSelector().isEmpty();
    }
}
