package ly.img.android.pesdk.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;

import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The transform tool of the editor opened from a picture's page, with no IMG.LY licence (none can be
 * had here; the check stays in force): the editor's menu opens the tool's panel (TransformToolPanel) by
 * its id, the panel shows the crop's rotation, and the user's rotation on the slider and the flip
 * button are refused (no TRANSFORM feature): the picture stays unturned and unflipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransformToolLicenceTest {

    @Test
    public void transformEditsRefusedWithoutLicence() throws Exception {
        File picture = PictureEditRoute.devicePicture("dune.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("cropper")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);
            PhotoEditorActivity editor = ScreenRoute.<PhotoEditorActivity>start(route.pressEdit()).get();
            StateHandler session = editor.getStateHandler();

            UiStateMenu menu = session.getStateModel(UiStateMenu.class);
            menu.pushToolById("imgly_tool_transform");
            assertTrue(menu.getToolPanel() instanceof TransformToolPanel);
            TransformToolPanel panel = (TransformToolPanel) menu.getToolPanel();
            View view = LayoutInflater.from(editor).inflate(panel.getLayoutResource(), null);
            panel.onAttached(editor, view);

            AdjustSlider slider = view.findViewById(PanelResources.Ids.slider);
            panel.onValueChanged(slider, 20f, true);
            panel.onClick(view.findViewById(PanelResources.Ids.endButton));

            TransformSettings transform = session.getSettingsModel(TransformSettings.class);
            assertEquals(0f, transform.getRotationAngle(), 0f);
            assertFalse(transform.isFlipped());
        }
    }
}
