package ly.img.android.pesdk.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import resources.LayoutIds;
import resources.ViewIds;

import permissions.PermissionUtils;

import export.ExportHelper;

import java.io.File;

import ly.img.android.pesdk.backend.model.EditorSDKResult;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadSettings;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.backend.model.state.SaveSettings;
import ly.img.android.pesdk.backend.model.state.SmartStickerConfig;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation;
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.MenuToolPanel;
import ly.img.android.pesdk.utils.OrientationSensor;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 *
 * This Activity glue all parts of the photo editor together.
 */
public class EditorActivity extends ImgLyActivity {
    private View anchorView;
    private UiStateMenu menuState;

    /**
     * setMenuInteractionEnabled(true/false) are the only calls here that switch menu interaction, paired with the
     * accept and cancel handlers.
     */
    protected void enableMenuInteraction() {
        menuState.setMenuInteractionEnabled(true);
    }

    protected void disableMenuInteraction() {
        menuState.setMenuInteractionEnabled(false);
    }

    /**
     * Finishes at once only when isDeleteProtectedSource() is true and hasChanges() is false; otherwise the discard dialog asks
     * first and finishing happens only on confirmation.
     */
    protected void onCloseRequested() {
        StateHandler stateHandler = getStateHandler();
        LoadSettings loadSettings = stateHandler.getSettingsModel(LoadSettings.class);
        if (loadSettings.isDeleteProtectedSource() && !stateHandler.hasChanges()) {
            finishCanceled();
        } else {
            new ly.img.android.pesdk.ui.widgets.e_2(this)
                    .d(confirmed -> EditorActivity.this.onDiscardConfirmed(confirmed))
                    .e(anchorView);
        }
    }

    private void onDiscardConfirmed(boolean confirmed){
        if (confirmed) {
            finishCanceled();
        }
    }

    private void onExitConfirmed(boolean confirmed){
        if (confirmed) {
            finishCanceled();
        }
    }

    protected void clearLayerSelection(LayerListSettings layerListSettings) {
        layerListSettings.setSelectedLayer(null);
    }

    protected void finishEditor() {
        finish();
    }

    /**
     * Builds the result on the worker thread. Setting the activity result and finishing happen
     * only in the task passed to runOnMainThread, after the builder holds every URI.
     */
    public void exportResult(final Uri outputSrc, final Uri outputUri, final SaveSettings.SavePolicy savePolicy,
                             final boolean exported) {
        ThreadUtils.getWorker().addTask(new ThreadUtils.NamedTask2("OnResultSaving") {
            @Override
            public void run() {
                final EditorSDKResult.a_2 resultBuilder = new EditorSDKResult.a_2(
                        exported ? EditorSDKResult.Status.EXPORT_DONE : EditorSDKResult.Status.DONE_WITHOUT_EXPORT);
                resultBuilder.f(EditorActivity.this.getStateHandler().getSettingsList());

                // KEEP_* policies report source and output, RENDER_NOTHING only the source,
                // RETURN_* only the output. Any other policy throws on the worker thread, so no
                // result is set.
                switch (savePolicy) {
                    case KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT:
                    case KEEP_SOURCE_AND_CREATE_OUTPUT_IF_NECESSARY:
                        resultBuilder.g(outputSrc);
                        resultBuilder.e(outputUri);
                        break;
                    case RENDER_NOTHING_RETURN_SOURCE_AND_SETTINGS_LIST:
                        resultBuilder.g(outputSrc);
                        break;
                    case RETURN_ALWAYS_ONLY_OUTPUT:
                    case RETURN_SOURCE_OR_CREATE_OUTPUT_IF_NECESSARY:
                        resultBuilder.e(outputUri);
                        // A null source, or one equal to the output, is skipped. Otherwise the file at the
                        // source URI's path is deleted when it exists, since only the output is reported.
                        if (outputSrc != null && !outputSrc.equals(outputUri)) {
                            File toDelete = new File(outputSrc.getPath());
                            if (toDelete.exists()) {
                                toDelete.delete();
                            }
                        }
                        break;
                    default:
                        throw new RuntimeException("Unsupported save policy");
                }
                runOnMainThread(new ThreadUtils.MainThreadTask() {
                    @Override
                    public void run() {
                        // Progress is ended before the result is set and the activity finishes.
                        EditorActivity.this.getStateHandler().getStateModel(ProgressState.class).notifyExportFinish();
                        EditorActivity.this.setActivityResult(resultBuilder);
                        EditorActivity.this.finish();
                    }
                });
            }
        });
    }

    /**
     * When needsOutput() is false nothing is exported: the load source URI is reported as both source and
     * output with exported set to false.
     */
    protected void saveAndExport() {
        StateHandler stateHandler = getStateHandler();
        LoadSettings loadState = stateHandler.getStateModel(LoadSettings.class);
        final SaveSettings saveState = stateHandler.getStateModel(SaveSettings.class);
        if (!saveState.needsOutput()) {
            Uri outUri = loadState.getSource();
            exportResult(outUri, outUri, saveState.getSavePolicy(), false);
            return;
        }

        ExportHelper.startExport(this, stateHandler, broadcastName, broadcastPermission);

        // The save callback, which reports with exported set to true, is registered only when no
        // broadcast name is set.
        if (broadcastName == null) {
            stateHandler.getStateModel(ProgressState.class).notifyExportStart();
            saveState.export((handler, resultSrc, resultUri) ->
                    EditorActivity.this.onSaveRequested(saveState, handler, resultSrc, resultUri));
        }
    }

    private void onSaveRequested(SaveSettings saveSettings, StateHandler stateHandler, Uri srcSrc, Uri srcUri) {
        exportResult(srcSrc, srcUri, saveSettings.getSavePolicy(), true);
    }

    protected void updateMenuTitle() {
        StateHandler stateHandler = getStateHandler();
        UiConfigMainMenu menuConfig = stateHandler.getStateModel(UiConfigMainMenu.class);

        String toolId = menuConfig.resolveInitialToolValue();
        if (toolId != null) {
            menuState.pushToolById(toolId);
        }
    }

    /**
     * With a broadcast name set, the result goes out as a broadcast whose action is that name,
     * limited to broadcastPermission, and setResult is not called. Statuses other than the three listed
     * leave the result unchanged.
     */
    public void setActivityResult(EditorSDKResult.a_2 resultBuilder) {
        if (broadcastName != null) {
            Intent intent = resultBuilder.a();
            intent.setAction(broadcastName);
            sendBroadcast(intent, broadcastPermission);
        } else {
            switch (resultBuilder.b()) {
                case CANCELED:
                    setResult(RESULT_CANCELED, resultBuilder.a());
                    break;
                case DONE_WITHOUT_EXPORT:
                case EXPORT_DONE:
                setResult(RESULT_OK, resultBuilder.a());
                    break;
            }
        }
    }

    /**
     * The theme is set before setContentView so the inflated views use it. anchorView and
     * menuState are null until this runs, and the dialog and menu methods depend on them.
     */
    public void initEditor() {
        StateHandler stateHandler = getStateHandler();
        UiConfigTheme uiConfigTheme = stateHandler.getSettingsModel(UiConfigTheme.class);
        setTheme(uiConfigTheme.getTheme());

        setContentView(LayoutIds.editorLayout);

        anchorView = findViewById(ViewIds.anchorView);
        stateHandler.registerSettingsEventListener(this);
        menuState = stateHandler.getStateModel(UiStateMenu.class);
    }

    /**
     * The cancel result still carries the load source URI and the state handler data.
     */
    private void finishCanceled(){
        StateHandler stateHandler = getStateHandler();
        LoadSettings loadSettings = stateHandler.getSettingsModel(LoadSettings.class);
        final EditorSDKResult.a_2 resultBuilder = new EditorSDKResult.a_2(EditorSDKResult.Status.CANCELED);
        resultBuilder.d(stateHandler.getProduct());
        resultBuilder.g(loadSettings.getSource());
        resultBuilder.f(getStateHandler().getSettingsList());
        setActivityResult(resultBuilder);
        finish();
    }

    public void showDiscardDialog() {
        new ly.img.android.pesdk.ui.widgets.f_2(this)
                .d(confirmed -> EditorActivity.this.onExitConfirmed(confirmed))
                .e(anchorView);
    }

    /**
     * Back is consumed when e_2.c reports true for the anchor view. Otherwise a tool panel is
     * cancelled with onCancelClicked() or, if not cancelable, closed with onAcceptClicked(), and the main tool panel goes to
     * onCloseClicked().
     */
    @Override
    public void onBackPressed() {
        if (ly.img.android.pesdk.ui.widgets.e_2.c(anchorView)) {
            return;
        }
        if (!(menuState.getToolPanel() instanceof MenuToolPanel)) {
            if (menuState.getToolPanel().isCancelable()) {
                menuState.onCancelClicked();
            } else {
                menuState.onAcceptClicked();
            }
        } else {
            menuState.onCloseClicked();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initStateHandler() runs before initEditor, which needs getStateHandler().
        initStateHandler();
        initEditor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // NoClassDefFoundError is caught as well, so pausing goes on when the SmartStickerConfig
        // classes cannot be loaded.
        try {
            StateHandler stateHandler = getStateHandler();
            SmartStickerConfig smartStickerConfig = stateHandler.getStateModel(SmartStickerConfig.class);
            smartStickerConfig.stopProvider();
        } catch (NoClassDefFoundError | Exception e) {
            //NOP
        }
        RoxSaveOperation.releaseLowPriorityBackgroundEncoding();
        OrientationSensor.c().h();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired before the sticker provider starts, the reverse of the order in onPause.
        RoxSaveOperation.acquireLowPriorityBackgroundEncoding();
        try {
            StateHandler stateHandler = getStateHandler();
            SmartStickerConfig smartStickerConfig = stateHandler.getStateModel(SmartStickerConfig.class);
            smartStickerConfig.startProvider();
        } catch (NoClassDefFoundError | Exception e) {
            //NOP
        }
    }
}
