package com.gallavio.android.activities;

import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.SignedOut;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * A user signs up with only spaces in the number field: no digit is no number, so sign-up is
 * refused with the empty fields' message and no "+1" account is made. A class of its own: the
 * signup screen opens for a JVM's first test only.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupOnlySpacesTest {

    @Test
    public void onlySpacesAreNoPhoneNumber() throws Exception {
        SignedInApp.startWorkManager();
        StandInServer server = SignedInApp.startServer();
        AndroidSignupScreen screen = PhoneSignUp.press("   ", "s3cret");
        String empty = screen.getString(R.string.signup_failed_empty_fields_message);
        SignedInApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) instanceof TextView
                && empty.contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()),
                "the empty fields' message");
        assertFalse(SignedOut.validate(server, "+1").contains("PRO-1113")); // no "+1" account
    }
}
