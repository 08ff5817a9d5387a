package export;

import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.EditorActivity;

/**
 * Starts the export of an editor whose result goes out as a broadcast.
 */
public final class ExportHelper {
    private ExportHelper() {
    }

    /**
     * With a broadcast name, the export starts here and its result is handed to the editor, which
     * broadcasts it limited to broadcastPermission. Without one the editor starts the export itself.
     */
    public static void startExport(final EditorActivity activity, StateHandler stateHandler,
                                   String broadcastName, String broadcastPermission) {
        if (broadcastName == null) {
            return;
        }
        final SaveSettings saveSettings = stateHandler.getStateModel(SaveSettings.class);
        stateHandler.getStateModel(ProgressState.class).notifyExportStart();
        saveSettings.export((handler, sourceUri, resultUri) ->
                activity.exportResult(sourceUri, resultUri, saveSettings.getSavePolicy(), true));
    }
}
