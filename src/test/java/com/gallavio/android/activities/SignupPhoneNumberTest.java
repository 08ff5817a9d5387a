package com.gallavio.android.activities;

import android.widget.EditText;
import android.widget.TextView;

import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A user signs up typing the phone number with spaces, logs out and types it again so on the login
 * screen: sign-up sent the number in the form the login screen sends it, so this is that account,
 * and a wrong password is refused with its message (not a new, empty account under the number).
 */
@RunWith(RobolectricTestRunner.class)
public class SignupPhoneNumberTest {

    @Test
    public void aNumberSignedUpWithSpacesIsTheAccountTheLoginScreenSignsInTo() throws Exception {
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        PhoneSignUp.signUp("+39 348 112 7755", "s3cret");
        AndroidLoginScreen login = ScreenRoute.<AndroidLoginScreen>start(PhoneSignUp.logOut()).get();

        ((IntlPhoneInput) login.findViewById(R.id.loginscreen_lblusername)).getPhoneEditText().setText("+39 348 112 7755");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("wrong");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();

        String wrong = login.getString(R.string.status_invalid_credentials);
        SignedInApp.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && wrong.contentEquals(((TextView) d.findViewById(android.R.id.message)).getText())), "the wrong credentials message");
    }
}
