package com.gallavio.android.activities;

import static com.gallavio.android.activities.AndroidAccountSettingsScreenTest.fieldWithHint;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.wiring.AppFactory;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.testsupport.PhoneSignUp;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account settings, personal info tab: a change of the phone number asks for the user's password.
 * With a wrong one the server refuses the save, the screen tells the user the profile could not be
 * updated and the profile on the server stays as it was; with the right one the change is saved, and
 * the profile the server answers holds no password.
 */
@LazyApplication(LazyLoad.ON) // the app asks the stand-in for its version (password check on) at start
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsPasswordTest {

    @Test
    public void aProfileChangeIsSavedOnlyWithTheRightPassword() throws Exception {
        SignedInApp.startWorkManager();
        SignedInApp.startServer();
        PhoneSignUp.signUp("+39 348 112 7799", "s3cret");

        ShadowToast.reset();
        changeNameAndPhone("Wrong", "+393331230001", "nottheone");
        String failed = RuntimeEnvironment.getApplication().getString(R.string.user_message_for_error__generic__updateprofile);
        SignedInApp.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()), "the failed save's message");
        ProfileData unchanged = profileOnServer();
        assertNotEquals("Wrong", unchanged.getFirstName());
        assertNotEquals("+393331230001", unchanged.getPhoneNumber());

        changeNameAndPhone("Right", "+393331230002", "s3cret");
        SignedInApp.await(() -> "Right".equals(profileOnServer().getFirstName()), "the saved name");
        SignedInApp.await(() -> "+393331230002".equals(profileOnServer().getPhoneNumber()), "the saved phone");

        Configuration configuration = Controller.getInstance().getConfiguration();
        String answer = new SapiHandler(configuration, configuration.createCredentialsHandler())
                .query("profile", "get", null, null, null, "GET").toString();
        assertFalse(answer, answer.contains("password") || answer.contains("s3cret") || answer.contains("nottheone"));
    }

    /** Types the name and phone on the personal info tab, confirms, and gives the password asked for. */
    private static void changeNameAndPhone(String name, String phone, String password) throws Exception {
        Bundle tab = new Bundle();
        tab.putInt("TABID", 0);
        AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, tab).get();
        View info = screen.findViewById(R.id.fragment_edit_profile_info);
        fieldWithHint(info, screen.getString(R.string.account_lbl_firstname)).getEditText().setText(name);
        fieldWithHint(info, screen.getString(R.string.account_lbl_phone)).getEditText().setText(phone);
        assertTrue(ScreenMenu.choose(screen, R.id.menuid_edit_profile_confirm));

        SignedInApp.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_edit_text) != null, "the password dialog");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alert_dialog_edit_text)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static ProfileData profileOnServer() {
        try {
            return AppFactory.createProfileHelper(RuntimeEnvironment.getApplication()).fetchProfile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
