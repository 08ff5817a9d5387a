package ly.img.android.pesdk.backend.model.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;

import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The brush, overlay and frame layers of the editor opened from a picture's page, with no IMG.LY licence
 * (none can be had here; the check stays in force): each layer's feature (BRUSH, OVERLAY, FRAME) is off, so
 * its settings refuse every change and keep their defaults (brush size 0.05, overlay intensity 0.5, frame opacity 1),
 * and the editor has nothing to draw or save for them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerSettingsLicenceTest {

    @Test
    public void layersStayLockedWithoutLicence() throws Exception {
        File picture = PictureEditRoute.devicePicture("cliff.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("painter")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);
            PhotoEditorActivity editor = ScreenRoute.<PhotoEditorActivity>start(route.pressEdit()).get();
            StateHandler session = editor.getStateHandler();

            BrushSettings brush = session.getSettingsModel(BrushSettings.class);
            brush.setBrushSize(0.2f);
            brush.setBrushColor(0xFFFF0000);
            assertEquals(0.05f, brush.getBrushSize(), 0f);
            assertFalse(brush.hasBrushColor());
            assertFalse(brush.hasPendingChanges());

            OverlaySettings overlay = session.getSettingsModel(OverlaySettings.class);
            overlay.setIntensity(0.9f);
            assertEquals(0.5f, overlay.getIntensity(), 0f);

            FrameSettings frame = session.getSettingsModel(FrameSettings.class);
            frame.setFrameOpacity(0.3f);
            assertEquals(1f, frame.getFrameOpacity(), 0f);
        }
    }
}
