package ly.img.android.serializer._3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's settings written to a .pesdk file and read back into fresh settings, as the SDK does (nothing in
 * the app creates the serializer): the crop, its orientation, fine rotation and flip survive the round trip. With
 * no IMG.LY licence (none can be had; the check stays in force) the colour adjustment is refused, so the file
 * carries no adjustments, and an adjustment in a file is refused when it is read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IMGLYFileRoundTripTest {

    @Test
    public void cropSurvivesRoundTripAndLockedEditsStayOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getFilesDir(), "dunes.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        PhotoEditorSettingsList edited = new PhotoEditorSettingsList();
        edited.getSettings(LoadSettings.class).setSource(Uri.fromFile(picture));
        TransformSettings transform = edited.getSettings(TransformSettings.class);
        transform.setAspect(CropAspectAsset.FREE);
        transform.setCropRect(new RelativeRectFast(0.1, 0.2, 0.6, 0.8, 4 / 3d));
        transform.setCropRotation(90);
        transform.setRotation(10f);
        transform.setCropFlipped(true);
        ColorAdjustmentSettings colors = edited.getSettings(ColorAdjustmentSettings.class);
        colors.setBrightness(0.4f);

        File pesdk = new File(app.getCacheDir(), "dunes.pesdk");
        new IMGLYFileWriter(edited).writeJson(pesdk);

        PhotoEditorSettingsList restored = new PhotoEditorSettingsList();
        restored.getSettings(LoadSettings.class).setSource(Uri.fromFile(picture));
        new IMGLYFileReader(restored).readJson(pesdk);

        TransformSettings back = restored.getSettings(TransformSettings.class);
        MultiRect crop = back.obtainCropRect();
        assertEquals(0.1f, crop.left, 1e-4f);
        assertEquals(0.2f, crop.top, 1e-4f);
        assertEquals(0.6f, crop.right, 1e-4f);
        assertEquals(0.8f, crop.bottom, 1e-4f);
        assertEquals(90, back.getCropRotation());
        assertEquals(10f, back.getRotation(), 1e-4f);
        assertTrue(back.isCropFlipped());

        String json = new String(Files.readAllBytes(pesdk.toPath()), StandardCharsets.UTF_8);
        assertEquals(0f, colors.getBrightness(), 0f);
        assertFalse(json, json.contains("\"adjustments\""));

        // A file that carries an adjustment (as one from a licensed editor would): reading it is refused too.
        PhotoEditorSettingsList other = new PhotoEditorSettingsList();
        other.getSettings(LoadSettings.class).setSource(Uri.fromFile(picture));
        new IMGLYFileReader(other).readJson(json.replace("\"operations\":[",
                "\"operations\":[{\"type\":\"adjustments\",\"options\":{\"brightness\":0.4}},"));
        assertEquals(0f, other.getSettings(ColorAdjustmentSettings.class).getBrightness(), 0f);
        assertEquals(90, other.getSettings(TransformSettings.class).getCropRotation());
    }
}
