package app.family;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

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
import org.robolectric.android.controller.ActivityController;

/**
 * A user without a family finds the family creation on the family screen: the invitation form,
 * whose first invitation creates the family. The screen then leaves and comes back (as on rotation)
 * showing the family.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyCreateTest {

    @Test
    public void aUserWithoutAFamilyCreatesItFromTheFamilyScreen() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("nofamily")) {
            ScreenRoute.forgetStarted();
            ActivityController<FamilyActivity> family = ScreenRoute.open(Controller.ScreenID.FAMILY_SCREEN, null);
            FamilyActivity screen = family.get();
            shadowOf(Looper.getMainLooper()).idle();
            String shown = ShownText.of(screen);
            assertTrue(shown, shown.contains(screen.getString(R.string.familyviewplaceholder_create_family_title)));

            ((EditText) screen.findViewById(R.id.familyinviteedittext)).setText("bob@example.com");
            screen.findViewById(R.id.familyinvite_add_button).performClick();
            assertTrue(ScreenMenu.choose(screen, R.id.menu_invite_ok));

            SignedInApp.await(() -> ServerInput.answers(app, "family?action=get", "\"email\":\"bob@example.com\""),
                    "family created with the invitation");
            View createFamily = screen.findViewById(R.id.familyviewplaceholder_create_family_container);
            SignedInApp.await(() -> createFamily.getVisibility() == View.GONE, "family screen showing the family");

            // Turned, as on rotation, the screen leaves (onPause) and comes back showing the family.
            family.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            View created = family.get().findViewById(R.id.familyviewplaceholder_create_family_container);
            SignedInApp.await(() -> created.getVisibility() == View.GONE, "family screen showing the family again");
        }
    }
}
