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
import java.util.HashSet;

import ly.img.android.pesdk.PhotoEditorSettingsList;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.RelativeRectFast;
import ly.img.android.pesdk.backend.model.config.CropAspectAsset;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.TransformSettingsEventHandler;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The editor's settings written to a .pesdk file and read back into fresh settings, as the SDK does (nothing in
 * the app creates the serializer). With no IMG.LY licence (none can be had; the check stays in force) the crop,
 * orientation and colour edits are refused, so the file carries the whole picture unturned and no adjustments, and
 * a file that carries such edits (as one from a licensed editor would) is refused when it is read back: its 16:9
 * crop aspect is not taken, so the picture's source info (applied by the SOURCE_INFO handler) crops nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IMGLYFileRoundTripTest {

    @Test
    public void lockedEditsStayOutOfTheFileAndOutOfTheSettingsReadBack() throws Exception {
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
        transform.setCropFlipped(true);
        edited.getSettings(ColorAdjustmentSettings.class).setBrightness(0.4f);

        File pesdk = new File(app.getCacheDir(), "dunes.pesdk");
        new IMGLYFileWriter(edited).writeJson(pesdk);
        String json = new String(Files.readAllBytes(pesdk.toPath()), StandardCharsets.UTF_8);
        String whole = "\"start\":{\"x\":0.0,\"y\":0.0},\"end\":{\"x\":1.0,\"y\":1.0}";
        String unturned = "\"rotation\":0,\"flipHorizontally\":false";
        assertTrue(json, json.contains(whole) && json.contains(unturned));
        assertFalse(json, json.contains("\"adjustments\""));

        PhotoEditorSettingsList other = new PhotoEditorSettingsList();
        other.getSettings(LoadSettings.class).setSource(Uri.fromFile(picture));
        new IMGLYFileReader(other).readJson(json
                .replace(whole, "\"start\":{\"x\":0.1,\"y\":0.2},\"end\":{\"x\":0.6,\"y\":0.8},\"identifier\":\"imgly_crop_16_9\"")
                .replace(unturned, "\"rotation\":90,\"flipHorizontally\":true")
                .replace("\"operations\":[", "\"operations\":[{\"type\":\"adjustments\",\"options\":{\"brightness\":0.4}},"));
        TransformSettings back = other.getSettings(TransformSettings.class);
        StateHandler session = new StateHandler(app, other);
        session.getStateModel(LoadState.class).loadSource();
        TransformSettingsEventHandler sourceInfo = new TransformSettingsEventHandler();
        sourceInfo.bind(session, new HashSet<>());
        sourceInfo.onSourceInfoChanged(back);
        MultiRect crop = back.obtainCropRect();
        assertEquals(0f, crop.left, 1e-4f);
        assertEquals(0f, crop.top, 1e-4f);
        assertEquals(1f, crop.right, 1e-4f);
        assertEquals(1f, crop.bottom, 1e-4f);
        assertTrue(back.getAspect().isFreeAspect());
        assertEquals(0, back.getCropRotation());
        assertFalse(back.isCropFlipped());
        assertEquals(0f, other.getSettings(ColorAdjustmentSettings.class).getBrightness(), 0f);
    }
}
