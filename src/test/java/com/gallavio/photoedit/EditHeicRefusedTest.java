/*
 * Checks that choosing Edit on a picture stored as image/heic shows the unsupported-format toast
 * and starts no activity.
 */
package com.gallavio.photoedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;
import com.gallavio.zefiro.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Edit on a HEIC picture (its stored mime type names heic): the picture's page refuses it with a
 * toast and opens no editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditHeicRefusedTest {

    @Test
    public void heicPictureIsNotOpenedInTheEditor() throws Exception {
        File picture = PictureEditRoute.devicePicture("snow.heic", "image/heic");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("heic")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);
            // This runs before the menu press so that the null check at the end concerns only what
            // the press itself started.
            ScreenRoute.forgetStarted();

            // The edit entry is fired directly with a RoboMenuItem carrying its id, without any
            // visible menu.
            route.page.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_fragment_edit));
            // Idling lets the toast posted to the main looper appear before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.editor_unsupported_format_error),
                    ShadowToast.getTextOfLatestToast());
            // Null means nothing was started after the menu press.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
