/*
 * Checks that Edit on a device picture's page starts PhotoEditorActivity, loaded from the
 * picture's file URI and set to save into the app cache as beach_<digits>.jpg.
 */
package com.gallavio.photoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;

import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Edit on a device picture in the viewer: PictureSourceHolderFragment opens the IMG.LY photo editor
 * (PhotoEditorManager -> PhotoEditorLauncher -> PhotoEditorBuilder -> PhotoEditorActivity) on the
 * picture, with the edit to be saved in the app's cache as "<name>_<time>.jpg" (Android Q and later).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditFromViewerTest {

    @Test
    public void editOpensThePhotoEditorOnThePicture() throws Exception {
        File picture = PictureEditRoute.devicePicture("beach.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("editor")) {
            Intent editor = PictureEditRoute.openPage(app, picture).pressEdit();

            assertEquals(PhotoEditorActivity.class.getName(), editor.getComponent().getClassName());
            // The editor is started from the very intent that the page produced.
            PhotoEditorActivity screen = ScreenRoute.<PhotoEditorActivity>start(editor).get();
            assertEquals(Uri.fromFile(picture), screen.getStateHandler().getSettingsModel(LoadSettings.class).getSource());
            String output = screen.getStateHandler().getSettingsModel(PhotoEditorSaveSettings.class).getOutputPath();
            String cache = RuntimeEnvironment.getApplication().getCacheDir().getPath();
            // Pattern.quote makes the cache path match literally, so "/cache/beach_123.jpg" under
            // that directory passes. The output path is the failure message.
            assertTrue(output, output.matches(java.util.regex.Pattern.quote(cache) + "/beach_[0-9]+\\.jpg"));
        }
    }
}
