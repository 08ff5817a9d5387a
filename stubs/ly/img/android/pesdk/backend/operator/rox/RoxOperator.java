// Stand-in for the IMG.LY SDK's RoxOperator (outside code, its OpenGL render chain): it takes the
// operation classes of the chain; the renderer is not rebuilt, so a render draws nothing. In export
// mode a render writes the loaded source picture, as it is (no effects drawn), to the save
// settings' output file in their format and quality, and ends the export.
package ly.img.android.pesdk.backend.operator.rox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class RoxOperator {

    public interface Listener {
        void onRoxUpdate();
    }

    private final StateHandler stateHandler;
    private final boolean exportMode;
    private final List<Class<? extends RoxOperation>> operationClasses = new ArrayList<>();
    private Listener listener;

    public RoxOperator(StateHandler stateHandler) {
        this(stateHandler, false);
    }

    public RoxOperator(StateHandler stateHandler, boolean exportMode) {
        this.stateHandler = stateHandler;
        this.exportMode = exportMode;
    }

    @SafeVarargs
    public final void setOperationClasses(Class<? extends RoxOperation>... classes) {
        operationClasses.clear();
        operationClasses.addAll(Arrays.asList(classes));
    }

    /**
     * Operations that run after the chain set with setOperationClasses.
     */
    @SafeVarargs
    public final void setOperatorClasses(Class<? extends RoxOperation>... classes) {
        operationClasses.addAll(Arrays.asList(classes));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void render(boolean withUpdate) {
        if (!exportMode) {
            return;
        }
        SaveSettings saveSettings = stateHandler.getState(SaveSettings.class);
        if (!saveSettings.isExporting()) {
            return;
        }
        Uri source = stateHandler.getState(LoadSettings.class).getSource();
        try (InputStream in = stateHandler.getContext().getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(saveSettings.getOutputPath())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            picture.compress(saveSettings.getExportFormat() == 2 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    saveSettings.getQuality(), out);
        } catch (IOException e) {
            throw new RuntimeException("Export of " + source + " failed", e);
        }
        saveSettings.finishExport();
    }
}
