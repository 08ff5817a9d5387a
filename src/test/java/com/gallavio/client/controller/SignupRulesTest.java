package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.testsupport.SignedOut;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/**
 * Rules of the signup screen's controller (SignupScreenController.onSignupButtonPressed).
 */
@RunWith(RobolectricTestRunner.class)
public class SignupRulesTest {

    /** A missing password is refused on the device: the user is told, and nothing reaches the server. */
    @Test
    public void missingPasswordIsRefusedBeforeAnyRequest() throws Exception {
        StandInServer server = SignedInApp.startServer();
        String phone = "+3934" + (System.nanoTime() % 10_000_000);
        AndroidSignupScreen screen = ScreenRoute.<AndroidSignupScreen>open(
                Controller.ScreenID.SIGNUP_SCREEN_ID, null).get();
        ((IntlPhoneInput) screen.findViewById(R.id.signupscreen_username)).getPhoneEditText().setText(phone);

        screen.findViewById(R.id.signupscreen_btnsignup).performClick();

        SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), "the message");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.signup_failed_empty_fields_message), message.getText().toString());
        Thread.sleep(300); // a signup request would have been sent by now
        assertFalse(SignedOut.validate(server, phone).contains("PRO-1113")); // no account for the number
    }
}
