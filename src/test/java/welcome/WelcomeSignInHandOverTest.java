package welcome;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.gallavio.android.activities.welcomescreen.AndroidWelcomeScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * After logging out, the welcome screen hands the credentials a web sign-up sends back to the
 * login screen (BasicWelcomeScreenHandler), here with a wrong password: the refused sign-in ends
 * with its message, and no "Signing in…" is left open.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeSignInHandOverTest {

    @Test
    public void aRefusedSignInHandedOverAfterLoggingOutEndsWithItsMessage() throws Exception {
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        PhoneSignUp.signUp("+393481127766", "s3cret");
        PhoneSignUp.logOut();
        AndroidWelcomeScreen welcome = ScreenRoute.<AndroidWelcomeScreen>open(Controller.ScreenID.WELCOME_SCREEN_ID, null).get();

        Intent webSignUp = new Intent().putExtra("RESULT_TITLE",
                Base64.getEncoder().encodeToString("+393481127766:wrong".getBytes(StandardCharsets.UTF_8)));
        shadowOf(welcome).callOnActivityResult(Controller.ScreenID.WEB_VIEW_SCREEN_ID.ordinal(), Activity.RESULT_OK, webSignUp);
        ScreenRoute.start(ScreenRoute.awaitNextStarted());

        String wrong = welcome.getString(R.string.status_invalid_credentials);
        SignedInApp.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && wrong.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText())), "the wrong credentials message");
        // A finished screen's dialogs go with it (the signup screen's, which Robolectric keeps).
        assertFalse("a progress dialog left open", ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && d.isShowing()
                        && (d.getOwnerActivity() == null || !d.getOwnerActivity().isFinishing())));
    }
}
