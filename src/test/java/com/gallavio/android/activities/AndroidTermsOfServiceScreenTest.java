/*
 * Opens the terms screen for a signed-in user and checks its intro and button text. It then ticks
 * the checkbox and taps Continue. To pass, another screen must start, the signup tracker must
 * report the terms accepted, and the terms screen must finish.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import app.wiring.AppFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ticking the box and continuing accepts the terms with the server and moves on in the startup flow. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTermsOfServiceScreenTest {

    @Test
    public void acceptsTheTermsAndMovesOn() throws Exception {
        // try-with-resources closes the signed-in session whether the assertions pass or fail.
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            AndroidTermsOfServiceScreen screen = ScreenRoute.<AndroidTermsOfServiceScreen>open(
                    Controller.ScreenID.TERMS_OF_SERVICE_SCREEN_ID, null).get();
            String intro = ((android.widget.TextView) screen.findViewById(R.id.terms_and_conditions_intro_text)).getText().toString();
            // The expected intro is built from the app_name resource, so only the surrounding
            // wording is fixed. The message argument prints the actual text on failure.
            assertTrue(intro, intro.startsWith("To use " + screen.getString(R.string.app_name) + ", read and accept"));
            assertTrue(((android.widget.Button) screen.findViewById(R.id.terms_and_conditions_intro_continue)).getText().toString()
                    .equals("Continue"));
            // Clears the screens recorded while opening this one, so the wait below returns what
            // the Continue tap starts.
            ScreenRoute.forgetStarted();

            ((CheckBox) screen.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
            screen.findViewById(R.id.terms_and_conditions_intro_continue).performClick();

            Intent next = ScreenRoute.awaitNextStarted();
            assertNotNull(next.getComponent());
            // The accepted flag is read through a tracker from the app factory rather than from
            // the screen, and blockingGet waits for its single result.
            assertTrue(AppFactory.createSignupStateTracker(RuntimeEnvironment.getApplication()).isTermsAccepted().blockingGet());
            assertTrue(screen.isFinishing());
        }
    }
}
