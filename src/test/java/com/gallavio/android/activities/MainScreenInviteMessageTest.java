/*
 * Opens the main screen as a signed-in user and calls its onActivityResult directly with request
 * code 137, RESULT_OK and a null intent. After the main looper is idled, the test checks that no
 * activity was started and that the latest toast holds the after-invite message string.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Back on the main screen from the family invite (request 137), the after-invite message is shown
 * to the user as a toast, once; it is not handed to Android as an address to open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenInviteMessageTest {

    @Test
    public void returnFromInviteShowsTheMessage() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("nora")) {
            AndroidMainScreen main = ScreenRoute.<AndroidMainScreen>open(Controller.ScreenID.HOME_SCREEN_ID, null).get();
            // Clears the activities recorded while the screen opened, so the null check below sees
            // only what the result handling starts.
            ScreenRoute.forgetStarted();

            // ReflectionHelpers calls the method by name. Each ClassParameter carries the
            // argument's declared type, so the null Intent still matches the signature.
            ReflectionHelpers.callInstanceMethod(main, "onActivityResult",
                    ReflectionHelpers.ClassParameter.from(int.class, 137),
                    ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                    ReflectionHelpers.ClassParameter.from(Intent.class, null));
            // Runs the work the result handling posted to the main looper before anything is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(main.getString(R.string.family_invite_via_third_party_app_after_invite_message),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
