/*
 * Opens the gallery search screen with the face-consent flag set. It then checks that a consent
 * dialog is already showing, with its message and positive button text equal to the screen's own
 * string resources.
 */
package com.gallavio.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallavio.android.activities.AndroidSearchScreenGallery;
import com.gallavio.client.controller.Controller;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The face consent request (HighlightsFragment / the face consent notification: the gallery search
 * screen with FACE_RECOGNITION_SHOW_DIALOG) reaches the suggestion page's faces row, which asks
 * for consent to face recognition.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceConsentSuggestionTest {

    @Test
    public void theFaceConsentRequestAsksForConsent() throws Exception {
        try (SignedInApp app = SignedInApp.signIn("faceconsent")) {
            Bundle args = new Bundle();
            args.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
            // Set to true, this is the flag that asks the screen for the consent dialog. The
            // plugin id above goes in the same Bundle.
            args.putBoolean("FACE_RECOGNITION_SHOW_DIALOG", true);
            AndroidSearchScreenGallery search = ScreenRoute.<AndroidSearchScreenGallery>open(
                    Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID, args).get();

            // No wait: the dialog must be up once open(...).get() returns. The cast fails the test
            // if the latest dialog is not an androidx AlertDialog.
            AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(consent.isShowing());
            // Compared with resource strings rather than literals, so a change of wording does not
            // break the test.
            assertEquals(search.getString(R.string.enable_face_consent_dialog_message),
                    ((TextView) consent.findViewById(android.R.id.message)).getText().toString());
            assertEquals(search.getString(R.string.enable_face_consent_dialog_ok),
                    consent.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        }
    }
}
