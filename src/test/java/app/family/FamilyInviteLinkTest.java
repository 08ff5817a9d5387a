package app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.IntroduceYourselfEditProfileActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * An invitee whose profile has no name taps the family invitation link outside the app: Android opens
 * the app's splash for it, the family screen asks her to introduce herself (an empty name is refused),
 * then asks the join question, and Join puts her in the family. An album's join link opens the splash too.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyInviteLinkTest {

    @Test
    public void anInviteeWithNoNameOpensTheLinkIntroducesHerselfAndJoins() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("invitee")) {
            String owner = "owner-of-" + app.user;
            ServerInput.postAs(app, owner, "family?action=save", "{\"data\":{\"name\":\"Smiths\"}}");
            String token = ServerInput.postAs(app, owner, "family/invite?action=send",
                    "{\"data\":{\"invites\":[{\"email\":\"new@example.com\"}]}}").replaceAll("(?s).*?\"token\":\"([^\"]+)\".*", "$1");

            assertEquals(AndroidSplashScreen.class.getName(),
                    opened(app.server.getBaseUrl() + "/client-action/label/join/?joinLabelToken=t&sourceName=Party&sourceTypes=picture").getComponent().getClassName());
            ScreenRoute.forgetStarted();
            ScreenRoute.start(opened(app.server.getBaseUrl() + "/client-action/family/invite/?familyInvite=" + token));
            ScreenRoute.awaitNextStarted(); // the splash moves on to the start's screens, then the main screen
            ScreenRoute.openMainScreen();
            FamilyActivity family = ScreenRoute.<FamilyActivity>start(ScreenRoute.awaitNextStarted()).get();

            ShadowActivity.IntentForResult asked = ScreenRoute.awaitStartedForResult(family, IntroduceYourselfEditProfileActivity.class);
            IntroduceYourselfEditProfileActivity intro = ScreenRoute.<IntroduceYourselfEditProfileActivity>start(asked.intent).get();
            assertTrue(ScreenMenu.choose(intro, R.id.menuid_edit_profile_confirm));
            assertFalse("an empty name is refused", intro.isFinishing());
            assertTrue(ShownText.of(intro), ShownText.of(intro).contains("Enter your first and last name."));
            ShownText.find(intro.findViewById(R.id.fragment_profile_info), EditText.class).setText("Nina");
            assertTrue(ScreenMenu.choose(intro, R.id.menuid_edit_profile_confirm));
            assertTrue(intro.isFinishing());
            shadowOf(family).receiveResult(asked.intent, shadowOf(intro).getResultCode(), shadowOf(intro).getResultIntent());

            SignedInApp.await(() -> ShownText.of(family).contains("You have been invited to join a family. Join now?"), "the join question");
            ShownText.clickableAncestor(ShownText.withText(family.getWindow().getDecorView(), "Join")).performClick();
            SignedInApp.await(() -> ShownText.of(family).contains("You joined the family."), "joined on the screen");
            assertTrue(ServerInput.answers(app, "family?action=get", app.user));
            assertTrue(ServerInput.answers(app, "profile/generic?action=get", "Nina"));
        }
    }

    /** The intent Android starts for a link tapped outside the app: a VIEW of it, resolved through the manifest. */
    private static Intent opened(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        return view.setClassName(found.activityInfo.packageName, found.activityInfo.name);
    }
}
