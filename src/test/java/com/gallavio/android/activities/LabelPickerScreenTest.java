/*
 * Syncs an album and opens the album picker. The test checks the picker's title and waits for the
 * synced album to be listed. It then names a new album and checks that the picker finishes with
 * RESULT_OK and a result intent carrying the trimmed name and the item ids.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The album picker ("add to album"): it lists the user's albums, and naming a new album returns it,
 * with the items to add, to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPickerScreenTest {

    @Test
    public void aNewAlbumNamedInThePickerGoesBackToTheCallerWithTheItems() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp signedIn = SignedInApp.signIn("picker")) {
            Albums.synced(signedIn, "Summer", signedIn.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3}));
            AndroidLabelPickerScreen picker = LabelPickerRoute.open();
            assertEquals("Add to album", picker.getSupportActionBar().getTitle().toString());
            // Waiting for the synced album first makes the new name be typed into a picker that
            // has already loaded its list.
            SignedInApp.await(() -> ShownText.of(picker).contains("Summer"), "the user's album listed");
            // The typed name has blanks on both sides; the "Beach trip" extra checked below shows
            // the picker trims the ends and keeps the inner space.
            assertEquals("Trip", LabelPickerRoute.nameNewAlbum(picker, "  Beach trip "));

            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
            Intent result = Shadows.shadowOf(picker).getResultIntent();
            assertEquals("Beach trip", result.getStringExtra("RESULT_CREATE_NEW_LABEL"));
            // The items come back as strings and are compared in order, so a reordered or numeric
            // list fails.
            assertEquals(List.of("11", "12"), result.getStringArrayListExtra("PARAM_ITEMS_TO_ADD"));
        }
    }
}
