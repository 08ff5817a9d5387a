/*
 * Opens the login screen with the server running, types a user and password, taps login and waits
 * for the stored last-auth time to move past the value read before the tap. It then checks the
 * stored user id, the next startup activity and that the login screen is finishing. Last, it opens
 * login again and checks the toast about the one account on the device.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class AndroidLoginScreenTest {

    @Test
    public void signsInWhatTheUserTypedAndMovesOnToTheNextStartupScreen() throws Exception {
        SignedInApp.startServer();
        AndroidLoginScreen login = ScreenRoute.<AndroidLoginScreen>open(Controller.ScreenID.LOGIN_SCREEN_ID, null).get();
        ((IntlPhoneInput) login.findViewById(R.id.loginscreen_lblusername)).getPhoneEditText().setText("bob");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("password");

        // Read before the click so awaitLogin can tell a new sign-in from a timestamp already
        // stored; 0 is used when none is stored yet.
        long before = Controller.getInstance().getNotifier().getOrDefault("STORE_KEY_LAST_AUTH_TIMESTAMP", Long.class, 0L);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        SignedInApp.awaitLogin(before);

        assertEquals("bob", Controller.getInstance().getConfiguration().getProfileModel().getUserId());
        // Awaited only after the login has completed, so the intent returned is the one the
        // finished login starts.
        Intent next = ScreenRoute.awaitNextStarted();
        // A new user has no e-mail address yet: the startup flow asks for it next.
        assertEquals(AndroidEmailRequestScreen.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // With this account on the device, the login screen opened again tells that only one can be.
        ScreenRoute.open(Controller.ScreenID.LOGIN_SCREEN_ID, null);
        // The toast text is compared in full, so any change to its wording fails the test.
        assertEquals("Only one Zefiro account can be on this device, and one is already there. Sign out in the app to use another.",
                ShadowToast.getTextOfLatestToast());
    }
}
