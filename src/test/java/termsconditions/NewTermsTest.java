package termsconditions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import app.wiring.AppFactory;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * New terms on the server: once the server refuses a call until they are accepted (403,
 * TERMS_AND_CONDITION_NOT_ACCEPTED), the app drops the acceptance it kept, so its startup flow
 * (AppFlowNavigator, from the splash screen) asks for the terms once more; accepting them on the
 * terms screen is kept on the server and the app stops asking.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewTermsTest {

    private static final String TERMS_SCREEN = AndroidTermsOfServiceScreen.class.getName();

    @Test
    public void aCallRefusedForNewTermsMakesTheAppAskForThemAgain() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            app.controller().getConfiguration().setEmailRequestPending(false); // the screen asked before the terms
            acceptWhenAsked(); // the terms a new user is asked for
            app.server.publishNewTerms();

            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, "1");
            ScreenRoute.forgetStarted();
            ScreenRoute.open(Controller.ScreenID.FOLDER_SCREEN_ID, extras); // its calls are refused
            acceptWhenAsked();

            app.post("label?action=get", "{}"); // the server no longer refuses the account's calls (403 would throw)
        }
    }

    /** Waits for the app's start to ask for the terms, accepts them there and waits until it no longer asks and the terms screen has closed. */
    private static void acceptWhenAsked() throws Exception {
        SignedInApp.await(() -> TERMS_SCREEN.equals(nextScreenAtStart()), "the app's start asking for the terms");
        ScreenRoute.forgetStarted();
        Robolectric.buildActivity(AndroidSplashScreen.class).setup();
        Intent asked = ScreenRoute.awaitNextStarted();
        assertEquals(TERMS_SCREEN, asked.getComponent().getClassName());
        AndroidTermsOfServiceScreen terms = ScreenRoute.<AndroidTermsOfServiceScreen>start(asked).get();
        ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();
        // the screen is done with the acceptance (it checks it once more, and would sign out if new terms came first)
        SignedInApp.await(() -> terms.isFinishing() && !TERMS_SCREEN.equals(nextScreenAtStart()), "the acceptance kept and the terms screen closed");
    }

    /** The screen the splash screen's startup flow opens next (AndroidSplashScreen.launchNextScreen). */
    private static String nextScreenAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        return AppFactory.createStartupFlow(true, context).apply(context).getComponent().getClassName();
    }
}
