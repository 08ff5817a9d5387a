package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;
import java.util.Arrays;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The colour pipette of the editor opened from a picture's page (a UI state, no licensed edit): the
 * sampled colour is the middle pixel of the captured pixels, made opaque; the shown colour moves a
 * tenth of the way to it per sample; the capture is kept as a bitmap; a position below 0 is clamped
 * to 0 and counts as no position.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPipetteRulesTest {

    @Test
    public void samplesSmoothTowardTheMiddlePixel() throws Exception {
        File picture = PictureEditRoute.devicePicture("poppy.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("sampler")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);
            PhotoEditorActivity editor = ScreenRoute.<PhotoEditorActivity>start(route.pressEdit()).get();
            StateHandler session = editor.getStateHandler();
            ColorPipetteState pipette = session.getStateModel(ColorPipetteState.class);

            int[] pixels = new int[9];
            Arrays.fill(pixels, Color.BLUE);
            pixels[4] = 0x00C80000;
            pipette.writePixels(pixels, 3, 3);
            pipette.applySample();
            assertEquals(0xFFC80000, pipette.getTargetColor());
            assertEquals(Color.argb(26, 20, 0, 0), pipette.getCurrentColor());
            pipette.applySample();
            assertEquals(Color.argb(49, 38, 0, 0), pipette.getCurrentColor());

            Bitmap capture = pipette.getBitmap();
            try {
                assertEquals(Color.BLUE, capture.getPixel(0, 0));
                assertEquals(3, capture.getWidth());
            } finally {
                pipette.releaseBitmap();
            }

            pipette.setPosition(-5f, 40f);
            assertEquals(0f, pipette.getPositionX(), 0f);
            assertFalse(pipette.hasPosition());
            pipette.setPosition(12f, 40f);
            assertTrue(pipette.hasPosition());
        }
    }
}
