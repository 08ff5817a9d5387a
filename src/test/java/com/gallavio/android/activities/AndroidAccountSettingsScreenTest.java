/*
 * fieldWithHint finds a TextInputLayout by its hint with a depth-first walk of a view tree;
 * AccountSettingsPasswordTest imports and reuses it. The test signs in, opens account settings
 * with tab 0 and types a name and a phone into the fields found by their hints. It confirms
 * through the menu, polls the server profile until both values show, and then checks the toast.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import app.wiring.AppFactory;

import com.gallavio.client.controller.Controller;
import com.gallavio.domain.profile.ProfileData;
import com.gallavio.testsupport.ScreenMenu;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Account settings, personal info tab: the name and the phone number typed in are saved to the
 * user's profile on the server (the phone number as the phone of this device).
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAccountSettingsScreenTest {

    /**
     * Checks the view first, then its children in order, recursively; it returns the first match
     * found, or null when no view matches. hint must be non-null, since contentEquals is called on
     * it.
     */
    static TextInputLayout fieldWithHint(View view, String hint) {
        if (view instanceof TextInputLayout && hint.contentEquals(((TextInputLayout) view).getHint())) {
            return (TextInputLayout) view;
        }
        // A view that neither matches nor has children ends the search on that branch.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextInputLayout found = fieldWithHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void personalInfoTabSavesTheEditedNameAndPhoneToTheProfile() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("alice")) {
            // The bundle goes to open with the screen id; key "TABID" with 0 is the same choice
            // AccountSettingsPasswordTest makes for the personal info tab.
            Bundle tab = new Bundle();
            tab.putInt("TABID", 0);
            AndroidAccountSettingsScreen screen = ScreenRoute.<AndroidAccountSettingsScreen>open(
                    Controller.ScreenID.ACCOUNT_SETTINGS_SCREEN_ID, tab).get();

            View info = screen.findViewById(R.id.fragment_edit_profile_info);
            // If no field has that hint, fieldWithHint returns null and this line throws a
            // NullPointerException.
            fieldWithHint(info, screen.getString(R.string.account_lbl_firstname)).getEditText().setText("Alice");
            fieldWithHint(info, screen.getString(R.string.account_lbl_phone)).getEditText().setText("+393331234567");
            assertTrue(ScreenMenu.choose(screen, R.id.menuid_edit_profile_confirm));

            // Each poll fetches the profile anew from the server, so the wait ends only when the
            // save has arrived there.
            SignedInApp.await(() -> "Alice".equals(profileOnServer().getFirstName()), "the saved profile");
            SignedInApp.await(() -> "+393331234567".equals(profileOnServer().getPhoneNumber()), "the saved phone");
            assertEquals("Alice", profileOnServer().getFirstName());
            // Waits for any toast, then requires the exact text, so a different message fails with
            // its text shown.
            SignedInApp.await(() -> ShadowToast.getTextOfLatestToast() != null, "the profile message");
            assertEquals("Your profile is up to date.", ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Wraps any exception from the fetch in an IllegalStateException, so the await conditions can
     * call it without handling checked exceptions.
     */
    private static ProfileData profileOnServer() {
        try {
            return AppFactory.createProfileHelper(RuntimeEnvironment.getApplication()).fetchProfile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
