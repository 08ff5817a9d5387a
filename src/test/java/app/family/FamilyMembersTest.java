package app.family;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.viewpager.widget.ViewPager;

import com.gallavio.client.controller.Controller;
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

/**
 * The family screen's members tab lists the members who joined and the invitations still pending (not
 * the family's invite link, which still lets a member join).
 * Opened again, the screen builds its menu with the cast item set up for the cast devices the first
 * one started looking for (CastMenuHelper).
 */
@RunWith(RobolectricTestRunner.class)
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
            // Invite via link on another device (the app's call, FamilyHelper.getInviteLink): a link invites no address.
            String link = ServerInput.post(app, "family/invite?action=get-link", "{}").replaceAll("(?s).*familyInvite=(\\w+).*", "$1");

            ScreenRoute.forgetStarted();
            FamilyActivity screen = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            ((ViewPager) screen.findViewById(R.id.view_pager)).setCurrentItem(2);

            SignedInApp.await(() -> ShownText.of(screen).contains("Bob"), "Bob listed");
            String shown = ShownText.of(screen);
            assertTrue(shown.contains("carol@example.com"));
            assertTrue(shown, shown.contains("Pending, expires in"));
            assertTrue(shown, shown.contains("Invite a member"));
            assertFalse(shown, shown.contains("link\n"));
            // The link still lets a member join.
            String dan = "dan-of-" + app.user;
            ServerInput.postAs(app, dan, "family/invite?action=accept&token=" + link, "{}");
            assertTrue(ServerInput.answers(app, "family?action=get", dan));

            ScreenRoute.forgetStarted();
            FamilyActivity again = ScreenRoute.<FamilyActivity>open(Controller.ScreenID.FAMILY_SCREEN, null).get();
            assertTrue(castItemSetUp(again));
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
