/*
 * Starts WorkManager, signs a user in and opens account settings on tab 0. It then drives the
 * change-email dialog and the send-validation button. startWorkManager runs first because, with
 * lazy loading, it stores the server's URL before the app starts. Each save step is checked
 * against the server's profile rather than the screen, because the saves run on the app's threads;
 * only the last wait reads the screen's message.
 */
package com.gallavio.ui.emailvalidation;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.gallavio.android.activities.AndroidAccountSettingsScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.ServerInput;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * On the account settings' personal info tab the user gives an email address and asks for the
 * validation mail: the address reaches the stand-in server and the mail is sent for it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON) // the app reads the server's version (EMAIL_VALIDATION) at its start
public class EmailValidationTest {

    @Test
    public void givenAddressIsSavedAndItsValidationMailSent() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            Bundle tab = new Bundle();
            tab.putInt("TABID", 0);
            AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                    Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, tab).get();
            // The button exists only once the tab's content has loaded, so waiting for it to be
            // non-null is the wait.
            SignedInApp.await(() -> screen.findViewById(R.id.btn_change_email_address) != null, "email validation shown");

            screen.findViewById(R.id.btn_change_email_address).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // ShownText.find takes the first EditText in the dialog's view tree; the surrounding
            // spaces are typed on purpose.
            ShownText.find(dialog.getWindow().getDecorView(), EditText.class).setText(" alice@example.com ");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // This contains-check passes with or without the spaces; the exact match comes further
            // down.
            SignedInApp.await(() -> ServerInput.answers(app, "profile?action=get", "alice@example.com"), "address saved");

            // The send button becomes shown only after the saved address has reached the screen.
            SignedInApp.await(() -> screen.findViewById(R.id.email_validation_send_email_button).isShown(), "send button shown");
            screen.findViewById(R.id.email_validation_send_email_button).performClick();
            // The profile holding VALIDATING is taken as the sign that the validation mail was
            // requested.
            SignedInApp.await(() -> ServerInput.answers(app, "profile?action=get", "VALIDATING"), "validation mail sent");
            // The exact JSON value shows that the spaces typed into the dialog were trimmed before
            // the address was saved.
            assertTrue(app.get("profile?action=get").contains("\"address\":\"alice@example.com\""));
            SignedInApp.await(() -> ShownText.of(screen).contains("We sent a validation email to alice@example.com"), "state shown");
        }
    }
}
