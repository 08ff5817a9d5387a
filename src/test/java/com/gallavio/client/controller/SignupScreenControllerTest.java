package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.gallavio.android.activities.AndroidEmailRequestScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.SignedOut;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Sign-up from the app's signup screen (SIGNUP_SCREEN_ID, as the terms screen opens it): the user
 * types a phone number and a password and presses the button; the account is created on the server,
 * the app signs in with it and moves on to the next screen of the startup flow.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupScreenControllerTest {

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        StandInServer server = SignedInApp.startServer();
        String phone = "+3933" + (System.nanoTime() % 10_000_000);
        AndroidSignupScreen screen = ScreenRoute.<AndroidSignupScreen>open(
                Controller.ScreenID.SIGNUP_SCREEN_ID, null).get();
        ((IntlPhoneInput) screen.findViewById(R.id.signupscreen_username)).getPhoneEditText().setText(phone);
        ((EditText) screen.findViewById(R.id.signupscreen_password)).setText("s3cret");
        long lastSignIn = Controller.getInstance().getNotifier()
                .getOrDefault("STORE_KEY_LAST_AUTH_TIMESTAMP", Long.class, 0L);

        screen.findViewById(R.id.signupscreen_btnsignup).performClick();

        SignedInApp.awaitLogin(lastSignIn);
        assertEquals(phone, Controller.getInstance().getConfiguration().createCredentialsHandler()
                .getBasicCredentials().getUsername());
        assertTrue(SignedOut.validate(server, phone).contains("PRO-1113")); // the phone number is taken now
        // A new user has no e-mail address yet: the startup flow asks for it next.
        assertEquals(AndroidEmailRequestScreen.class.getName(), ScreenRoute.awaitNextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
