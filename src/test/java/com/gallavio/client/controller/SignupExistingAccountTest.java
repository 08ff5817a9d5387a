package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;

import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.SignedOut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/**
 * Signing up on this device with a number that has an account (signed up on another device),
 * typed with that account's own password: SignupScreenController's check of a taken number signs
 * in to it instead of telling the user that the number is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupExistingAccountTest {

    @Test
    public void aTakenNumberWithItsOwnPasswordSignsIn() throws Exception {
        StandInServer server = SignedInApp.startServer();
        String phone = "+3935" + (System.nanoTime() % 10_000_000);
        SignedOut.post(server, "profile?action=signup",
                "{\"data\":{\"user\":{\"phonenumber\":\"" + phone + "\",\"password\":\"s3cret\"}}}");
        long lastSignIn = PhoneSignUp.lastSignIn();

        PhoneSignUp.press(phone, "s3cret");

        SignedInApp.awaitLogin(lastSignIn); // not "An account with this phone number already exists"
        assertEquals(phone, Controller.getInstance().getConfiguration().getUsername());
    }
}
