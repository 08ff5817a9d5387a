package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.gallavio.testsupport.LabelPickerRoute;
import com.gallavio.testsupport.ShownText;
import com.gallavio.testsupport.SignedInApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The empty album picker says how to fill it, and refuses a new album whose name is only blanks: it stays
 * open and returns nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPickerRulesTest {

    @Test
    public void aBlankAlbumNameIsRefused() throws Exception {
        try (SignedInApp signedIn = SignedInApp.signIn("blankpicker")) {
            AndroidLabelPickerScreen picker = LabelPickerRoute.open();
            SignedInApp.await(() -> ShownText.of(picker).contains("Create an album to add these items to it."),
                    "the empty picker's text");
            LabelPickerRoute.nameNewAlbum(picker, "   ");

            assertFalse(picker.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(picker).getResultCode());
        }
    }
}
