package termsconditions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import app.wiring.AppFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.ui.FoldersScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import terms.TermsAcceptance;

/**
 * New terms on the server: once the server refuses a call until they are accepted (403,
 * TERMS_AND_CONDITION_NOT_ACCEPTED), the app drops the acceptance it kept and asks the server
 * again, so its startup flow (AppFlowNavigator) shows the terms once more.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewTermsTest {

    @Test
    public void aCallRefusedForNewTermsMakesTheAppAskForThemAgain() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            TermsAcceptance terms = AppFactory.createSignupStateTracker(RuntimeEnvironment.getApplication());
            terms.acceptTermsAndConditions().blockingAwait();
            app.server.publishNewTerms();
            assertTrue(terms.isTermsAccepted().blockingGet()); // what the app kept

            Bundle extras = new Bundle();
            extras.putString(FoldersScreen.EXTRA_FOLDER_ID, "1");
            ScreenRoute.forgetStarted();
            ScreenRoute.open(Controller.ScreenID.FOLDER_SCREEN_ID, extras); // its calls are refused
            SignedInApp.await(() -> Controller.getInstance().getConfiguration().getTermsCheckedAt() == 0, "the acceptance dropped");

            assertFalse(terms.isTermsAccepted().blockingGet());
        }
    }
}
