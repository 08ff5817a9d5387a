package ly.img.android.pesdk.backend.model.state.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.gallavio.testsupport.PictureEditRoute;
import com.gallavio.testsupport.ScreenRoute;
import com.gallavio.testsupport.SignedInApp;

import java.io.File;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.decoder.ImageSource;
import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.config.TextStickerConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.text_design.layout.TextDesignBlocks;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A sticker, a text and a text-design layer added to the layer list of the editor opened from a picture's page, with
 * no IMG.LY licence (none can be had here; the check stays in force): each layer joins the list, but its feature
 * (STICKER, TEXT, TEXT_DESIGN) is off, so its settings lock when they join — what was set before (as the file reader
 * sets it) falls back to the defaults and every later change is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteLayersLicenceTest {

    @Test
    public void addedLayersAreLockedWithoutLicence() throws Exception {
        File picture = PictureEditRoute.devicePicture("harbour.jpg", "image/jpeg");
        SignedInApp.startWorkManager();
        try (SignedInApp app = SignedInApp.signIn("stickers")) {
            PictureEditRoute route = PictureEditRoute.openPage(app, picture);
            PhotoEditorActivity editor = ScreenRoute.<PhotoEditorActivity>start(route.pressEdit()).get();
            StateHandler session = editor.getStateHandler();
            LayerListSettings layers = session.getSettingsModel(LayerListSettings.class);
            assertFalse(session.hasFeature(Feature.STICKER));

            ImageStickerLayerSettings sticker = new ImageStickerLayerSettings(new ImageStickerAsset("dot",
                    ImageSource.create(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
            sticker.setPlacement(0.2, 0.3, 45f, 0.4);
            layers.addLayer(sticker);
            assertTrue(layers.getLayerSettingsList().contains(sticker));
            assertEquals(0.5, sticker.getX(), 0);
            assertEquals(0f, sticker.getRotation(), 0f);
            sticker.setOpacity(0.5f);
            assertEquals(1f, sticker.getOpacity(), 0f);

            TextLayerSettings text = new TextLayerSettings(
                    new TextStickerConfig("Hello", Paint.Align.CENTER, FontAsset.DEFAULT, Color.WHITE, Color.TRANSPARENT));
            layers.addLayer(text);
            text.setStickerTransform(0.1, 0.9, 30f, 0.2, 0.6);
            assertEquals(0.5, text.getStickerX(), 0);
            assertFalse(text.getHasStoredPosition());

            TextDesignLayerSettings design = new TextDesignLayerSettings(new TextDesignBlocks());
            layers.addLayer(design);
            design.setText("Summer");
            assertEquals("", design.getText());
            assertEquals(3, layers.getLayerSettingsList().size());
        }
    }
}
