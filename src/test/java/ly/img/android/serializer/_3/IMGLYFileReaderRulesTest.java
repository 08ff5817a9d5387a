package ly.img.android.serializer._3;

import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The file carries the crop without an aspect preset: reading it back picks the first unlocked preset of the asset
 * config whose ratio matches the cropped picture (a locked preset of the same ratio is passed over), and a crop
 * that matches no preset is read as a free crop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IMGLYFileReaderRulesTest {

    @Test
    public void cropAspectIsMatchedToUnlockedPreset() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getFilesDir(), "bay.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The app's presets come after the default ones (1:1, 16:9, 9:16, 4:3, 3:4, 3:2, 2:3).
        CropAspectAsset lockedBanner = new CropAspectAsset("locked_5_2", 5, 2, true);
        CropAspectAsset banner = new CropAspectAsset("banner_5_2", 5, 2, false);
        CropAspectAsset[] presets = {lockedBanner, banner};

        // 400 x 160 pixels of the 400 x 300 picture: 5:2
        assertSame(banner, readBackAspect(picture, new RelativeRectFast(0, 0.2, 1, 0.7333333, 4 / 3d), presets));
        // 300 x 240 pixels: 5:4, no preset
        assertSame(CropAspectAsset.FREE, readBackAspect(picture, new RelativeRectFast(0.1, 0.1, 0.85, 0.9, 4 / 3d), presets));
    }

    private static CropAspectAsset readBackAspect(File picture, RelativeRectFast crop, CropAspectAsset[] presets) throws Exception {
        PhotoEditorSettingsList edited = new PhotoEditorSettingsList();
        edited.getSettings(LoadSettings.class).setSource(Uri.fromFile(picture));
        edited.getSettings(TransformSettings.class).setAspect(CropAspectAsset.FREE);
        edited.getSettings(TransformSettings.class).setCropRect(crop);
        String json = new IMGLYFileWriter(edited).writeJsonAsString();

        PhotoEditorSettingsList restored = new PhotoEditorSettingsList();
        restored.getSettings(LoadSettings.class).setSource(Uri.fromFile(picture));
        restored.getSettings(AssetConfig.class).addAssets(presets);
        new IMGLYFileReader(restored).readJson(json);
        return restored.getSettings(TransformSettings.class).getAspect();
    }
}
