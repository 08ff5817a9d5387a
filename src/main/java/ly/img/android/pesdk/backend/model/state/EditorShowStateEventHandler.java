/*
 * Keeps each EditorShowState in this list in step with load and transform state. It reports which
 * events it wants on the Synchrony path and which on the main thread, and each callback hands the
 * EditorShowState a state looked up through getState. Right after registering an element, add runs
 * the same reactions once for every matching event name already in keys. Revert handling goes
 * through one shared DelayedExecutor whose callback refreshes the crop.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_CHANGE_SIZE;
import ly.img.android.events.$EventCall_LoadState_SOURCE_INFO;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP;
import ly.img.android.events.$EventCall_TransformSettings_ROTATION;
import ly.img.android.events.$EventCall_TransformSettings_STATE_REVERTED;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.utils.DelayedExecutor;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This EventHandler will handle the {@link EditorShowState}.
 * <br>
 * <br>
 * It reacts to these events:
 * <ul>
 * <li>TransformSettings.ROTATION</li>
 * <li>TransformSettings.HORIZONTAL_FLIP</li>
 * <li>EditorShowState.CHANGE_SIZE</li>
 * <li>LoadState.SOURCE_INFO</li>
 * <li>TransformSettings.STATE_REVERTED</li>
 * </ul>
 */
@Deprecated
public class EditorShowStateEventHandler extends AbstractStateList implements
        $EventCall_EditorShowState_CHANGE_SIZE.Synchrony<EditorShowState>,
        $EventCall_TransformSettings_STATE_REVERTED.Synchrony<EditorShowState>,
        $EventCall_TransformSettings_HORIZONTAL_FLIP.MainThread<EditorShowState>,
        $EventCall_TransformSettings_ROTATION.MainThread<EditorShowState>,
        $EventCall_LoadState_SOURCE_INFO.Synchrony<EditorShowState> {

    /**
     * Returned by getSynchronyEventNames; kept in step with the three Synchrony interfaces
     * implemented above.
     */
    private static final String[] synchronyEventNames = new String[]{
            "EditorShowState.CHANGE_SIZE",
            "TransformSettings.STATE_REVERTED",
            "LoadState.SOURCE_INFO",
    };
    /**
     * Returned by getMainThreadEventNames; these match the two MainThread interfaces, which is why
     * add posts its zoom call for them to the main thread.
     */
    private static final String[] mainThreadEventNames = new String[]{
            "TransformSettings.HORIZONTAL_FLIP",
            "TransformSettings.ROTATION",
    };
    /**
     * Shared by all states in this list. Both onTransformReverted and add only schedule work here,
     * and the callback later calls refreshCropAsync on the state that was passed to schedule.
     */
    private DelayedExecutor<EditorShowState> revertHandler = new DelayedExecutor<EditorShowState>().setCallback(new DelayedExecutor.Callback<EditorShowState>() {
        @Override
        public void execute(EditorShowState parameter) {
            parameter.refreshCropAsync();
        }
    });

    @Override
    public void onLoadSourceChanged(EditorShowState state) {
        state.onImageLoaded(getState(LoadState.class));
    }

    @Override
    public void onLoadSourceInfo(EditorShowState state) {
        state.onImageLoaded(getState(LoadState.class));
    }

    @Override
    public void onTransformChanged(EditorShowState state) {
        state.zoomToSettingsTransform(this.getState(TransformSettings.class));
    }

    @Override
    public void onTransformFlipped(EditorShowState state) {
        state.zoomToSettingsTransform(this.getState(TransformSettings.class));
    }

    @Override
    public void onTransformReverted(EditorShowState state) {
        this.revertHandler.schedule(30, state);
    }

    @Override
    public synchronized void add(Object element) {
        final EditorShowState state = (EditorShowState) element;

        super.add(state);
        // For each matching event name already in keys, the reaction runs once here. Rotation and
        // flip are posted to the main thread like their callbacks, and the image-loaded call runs
        // on the calling thread.
        if (keys.contains("TransformSettings.ROTATION") ||
                keys.contains("TransformSettings.HORIZONTAL_FLIP")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    state.zoomToSettingsTransform((TransformSettings) getState(TransformSettings.class));
                }
            });
        }

        if (keys.contains("EditorShowState.CHANGE_SIZE") ||
                keys.contains("LoadState.SOURCE_INFO")) {
            state.onImageLoaded((LoadState) getState(LoadState.class));
        }
        // Uses the same delayed path as onTransformReverted rather than refreshing the crop
        // directly.
        if (keys.contains("TransformSettings.STATE_REVERTED")) {
            this.revertHandler.schedule(30, state);
        }
    }

    @Override
    public String[] getSynchronyEventNames() {
        return synchronyEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return mainThreadEventNames;
    }
}
