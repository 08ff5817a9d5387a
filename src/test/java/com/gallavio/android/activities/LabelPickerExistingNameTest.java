/*
 * Syncs an album "Summer" holding one uploaded picture and opens the album picker. Once the
 * album's name is shown, the test names a new album " Summer ". It then checks the toast, that the
 * picker is not finishing, and that its result code is still canceled.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.gallavio.testsupport.Albums;
import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The album picker refuses a new album named as one the user has: it says why, stays open and returns nothing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPickerExistingNameTest {

    @Test
    public void theNameOfAnAlbumTheUserHasIsRefused() throws Exception {
        SignedInApp.startWorkManager();
        try (SignedInApp signedIn = SignedInApp.signIn("samepicker")) {
            Albums.synced(signedIn, "Summer", signedIn.upload("picture", "beach.jpg", "image/jpeg", new byte[] {1, 2, 3}));
            AndroidLabelPickerScreen picker = LabelPickerRoute.open();
            // Waiting for the listed name makes sure the picker has loaded the user's albums
            // before the duplicate is typed.
            SignedInApp.await(() -> ShownText.of(picker).contains("Summer"), "the user's album listed");
            // The name has a blank on each side, so it matches "Summer" only if the picker trims
            // it before comparing.
            LabelPickerRoute.nameNewAlbum(picker, " Summer ");

            assertEquals("An album with this name already exists.", ShadowToast.getTextOfLatestToast());
            assertFalse(picker.isFinishing());
            // RESULT_CANCELED is an activity's result when none was set, so this shows nothing was
            // handed back.
            assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultCode());
        }
    }
}
