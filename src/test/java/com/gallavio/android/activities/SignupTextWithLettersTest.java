package com.gallavio.android.activities;

import static org.junit.Assert.assertTrue;

import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.SignedOut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * A user signs up typing a name with letters in the number field: sign-up sends it as typed, as
 * the login screen sends such text, so the account is "ines at home" (not the number field's parse
 * of it, "+1"). A class of its own: the app's singletons keep the context of a JVM's first test,
 * so the signup screen opens for that test only.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupTextWithLettersTest {

    @Test
    public void textWithLettersIsSignedUpAsTyped() throws Exception {
        SignedInApp.startWorkManager();
        StandInServer server = SignedInApp.startServer();
        PhoneSignUp.signUp("ines at home", "s3cret");
        assertTrue(SignedOut.validate(server, "ines at home").contains("PRO-1113")); // the name is taken
    }
}
