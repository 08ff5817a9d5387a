/*
 * Opens the terms screen for a signed-in user, clears the started intents, and clicks continue
 * with the box unticked. It then checks four separate outcomes: the toast text, that no activity
 * was started, that the screen is not finishing, and that the signup state tracker reports the
 * terms as not accepted.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.wiring.AppFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Continuing without ticking the terms box accepts nothing and moves nowhere: the user is asked to tick it. */
@RunWith(RobolectricTestRunner.class)
public class TermsOfServiceCheckboxTest {

    @Test
    public void continuingWithoutTheTickAcceptsNothing() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            AndroidTermsOfServiceScreen screen = ScreenRoute.<AndroidTermsOfServiceScreen>open(
                    Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, null).get();
            // Without this reset, an intent started while opening the screen would make the
            // no-started-activity check below fail.
            ScreenRoute.forgetStarted();

            screen.findViewById(R.id.terms_and_conditions_intro_continue).performClick();
            // The click's effects are posted, so the looper is idled before the toast and the
            // started intents are read.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

            assertEquals(screen.getString(R.string.terms_of_service_check_to_continue), ShadowToast.getTextOfLatestToast());
            assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertFalse(screen.isFinishing());
            // Queries a fresh tracker from AppFactory and blocks on its answer, so the check reads
            // stored state and not anything the screen holds.
            assertFalse(AppFactory.createSignupStateTracker(RuntimeEnvironment.getApplication()).isTermsAccepted().blockingGet());
        }
    }
}
