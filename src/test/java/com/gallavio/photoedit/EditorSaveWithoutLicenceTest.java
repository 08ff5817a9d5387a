package com.gallavio.photoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Save in the editor opened from the viewer, with no IMG.LY licence (none can be had here, and the
 * licence check stays in force): the brightness change is refused (ColorAdjustmentSettings is
 * locked), so Save (UiStateMenu.SAVE_CLICKED -> EditorEventListener -> EditorActivity.saveAndExport)
 * exports nothing and the editor returns the unchanged source (DONE_WITHOUT_EXPORT, no result
 * image); the picture's page (PictureSourceHolderFragment.onActivityResult -> PhotoEditorManager)
 * then adds no picture, and the original stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveWithoutLicenceTest {

    @Test
    public void saveWithoutLicenceReturnsTheUntouchedSource() throws Exception {
        File picture = PictureEditRoute.devicePicture("dune.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("retoucher")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);
            Intent editorIntent = route.pressEdit();
            PhotoEditorActivity editor = ScreenRoute.<PhotoEditorActivity>start(editorIntent).get();

            StateHandler session = editor.getStateHandler();
            ColorAdjustmentSettings adjustments = session.getSettingsModel(ColorAdjustmentSettings.class);
            adjustments.setBrightness(0.3f);
            assertEquals(0f, adjustments.getBrightness(), 0f);
            session.getStateModel(UiStateMenu.class).onSaveClicked();
            SignedInApp.await(editor::isFinishing, "the editor to finish");

            Intent result = shadowOf(editor).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
            assertEquals(EditorSDKResult.Status.DONE_WITHOUT_EXPORT, result.getSerializableExtra(EditorSDKResult.EXTRA_STATUS));
            assertNull(result.getStringExtra("RESULT_IMAGE_PATH"));
            int pictures = route.gallery.getActiveTable().getAllRecords().size();
            shadowOf(route.viewer).receiveResult(editorIntent, Activity.RESULT_OK, result);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(pictures, route.gallery.getActiveTable().getAllRecords().size());
            assertTrue(picture.isFile());
        }
    }
}
