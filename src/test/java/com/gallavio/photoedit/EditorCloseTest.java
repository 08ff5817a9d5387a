/*
 * Opens the editor on a device picture, presses back without changing anything, and checks the
 * result. The editor should finish as cancelled, return the source URI in its result, and leave
 * the picture file in place.
 */
package com.gallavio.photoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Back in the editor's main menu closes it (EditorActivity.onBackPressed -> UiStateMenu.CLOSE_CLICKED,
 * which EditorEventListener hands to onCloseRequested): with the source delete-protected and no
 * change, the editor finishes at once as cancelled, returning the source.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorCloseTest {

    @Test
    public void backWithoutChangesCancelsWithTheSource() throws Exception {
        File picture = PictureEditRoute.devicePicture("lake.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("closer")) {
            Intent editorIntent = PictureEditRoute.openPage(app, picture).pressEdit();
            PhotoEditorActivity editor = ScreenRoute.<PhotoEditorActivity>start(editorIntent).get();

            editor.onBackPressed();
            // The wait polls isFinishing; the text names what was awaited if time runs out.
            SignedInApp.await(editor::isFinishing, "the editor to close");

            assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
            Intent result = shadowOf(editor).getResultIntent();
            // The extra holds the status enum as a Serializable, so equals compares it with
            // CANCELED.
            assertEquals(EditorSDKResult.Status.CANCELED, result.getSerializableExtra(EditorSDKResult.EXTRA_STATUS));
            assertEquals(Uri.fromFile(picture), result.getParcelableExtra(EditorSDKResult.EXTRA_SOURCE_URI));
            // The source file still exists after closing.
            assertTrue(picture.isFile());
        }
    }
}
