package com.gallavio.testsupport;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.android.activities.AndroidSignupScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.zefiro.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test support (not a test): a user's own sign-up with a phone number on the signup screen, and
 * their logging out on the account screen. Needs SignedInApp.startWorkManager() and startServer().
 */
public final class PhoneSignUp {

    private PhoneSignUp() {
    }

    /** Types the number and password on the signup screen and presses the button; the screen. */
    public static AndroidSignupScreen press(String phone, String password) throws Exception {
        AndroidSignupScreen screen = ScreenRoute.<AndroidSignupScreen>open(
                Controller.ScreenID.SIGNUP_SCREEN_ID, null).get();
        ((IntlPhoneInput) screen.findViewById(R.id.signupscreen_username)).getPhoneEditText().setText(phone);
        ((EditText) screen.findViewById(R.id.signupscreen_password)).setText(password);
        screen.findViewById(R.id.signupscreen_btnsignup).performClick();
        return screen;
    }

    /** Signs up with the number and password and waits until the app has signed in with them. */
    public static void signUp(String phone, String password) throws Exception {
        long lastSignIn = lastSignIn();
        press(phone, password);
        SignedInApp.awaitLogin(lastSignIn);
    }

    /** Logs out on the account screen, as the user does; the intent of the screen the app opens next. */
    public static Intent logOut() throws Exception {
        ScreenRoute.forgetStarted();
        AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, null).get();
        assertTrue(ScreenMenu.choose(screen, R.id.menu_account_profile_logout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ScreenRoute.awaitNextStarted();
    }

    public static long lastSignIn() {
        return Controller.getInstance().getNotifier().getOrDefault("STORE_KEY_LAST_AUTH_TIMESTAMP", Long.class, 0L);
    }
}
