/*
 * Two tests on the email request screen for a signed-in user. One types an address, taps Continue
 * and waits until the profile fetched from the server contains it. The other sends a back key
 * press and expects the screen to finish.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * The email request screen the start-up flow opens after sign-in for an account without an email:
 * the typed address reaches the user's profile on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // SignedInApp stores the server's URL before the app starts
public class EmailRequestScreenTest {

    @Test
    public void theTypedEmailIsSavedToTheProfile() throws Exception {
        // The work manager is started before sign-in so background saving can run during the first
        // test.
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("mail")) {
            AndroidEmailRequestScreen screen = ScreenRoute.<AndroidEmailRequestScreen>open(
                    Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID, null).get();
            assertEquals("Continue", ((android.widget.Button) screen.findViewById(R.id.emailrequestscreen_btncontinue)).getText().toString());
            ((EditText) screen.findViewById(R.id.emailrequestscreen_lblemail)).setText("mail@example.org");
            screen.findViewById(R.id.emailrequestscreen_btncontinue).performClick();
            // The address reaches the server asynchronously, so the profile is polled. The fetch's
            // IOException is rethrown as IllegalStateException, which keeps the polled check a
            // lambda without a checked exception.
            SignedInApp.await(() -> {
                try {
                    return app.get("profile?action=get").contains("mail@example.org");
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
            }, "the email on the server");
            // One more fetch after the wait turns the result into a plain assertion.
            assertTrue(app.get("profile?action=get").contains("mail@example.org"));
        }
    }

    @Test
    public void backClosesTheDismissibleScreen() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("back")) {
            AndroidEmailRequestScreen screen = ScreenRoute.<AndroidEmailRequestScreen>open(
                    Controller.ScreenID.EMAIL_REQUEST_SCREEN_ID, null).get();
            // Both key-down and key-up are sent, as a full press, since a key-down alone need not
            // trigger back handling.
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertTrue("back closes the screen", screen.isFinishing());
        }
    }
}
