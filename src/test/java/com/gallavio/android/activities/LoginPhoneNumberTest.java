package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user who signed up with a phone number logs out and signs in again on the login screen,
 * typing the number with its own country code and spaces: the app signs in to that account, not
 * to one under the default dial code.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPhoneNumberTest {

    @Test
    public void aNumberTypedWithItsCountryCodeSignsInToItsAccount() throws Exception {
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        String number = String.valueOf(3_470_000_000L + System.nanoTime() % 10_000_000);
        PhoneSignUp.signUp("+39" + number, "s3cret");
        AndroidLoginScreen login = ScreenRoute.<AndroidLoginScreen>start(PhoneSignUp.logOut()).get();

        ((IntlPhoneInput) login.findViewById(R.id.loginscreen_lblusername)).getPhoneEditText()
                .setText("+39 " + number.substring(0, 3) + " " + number.substring(3));
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("s3cret");
        long before = PhoneSignUp.lastSignIn();
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        SignedInApp.awaitLogin(before);

        assertEquals("+39" + number, Controller.getInstance().getConfiguration().getUsername());
    }
}
