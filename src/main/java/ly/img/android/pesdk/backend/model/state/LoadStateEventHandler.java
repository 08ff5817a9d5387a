/*
 * Starts source loading for each LoadState in this list, passing the EditorShowState from getState
 * to startSourceLoading. EditorShowState.IS_READY and LoadSettings.SOURCE both lead to that same
 * call on the Synchrony path. Right after registering a state, add makes the call once more when
 * keys holds either name.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_IS_READY;
import ly.img.android.events.$EventCall_LoadSettings_SOURCE;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;

/**
 * This EventHandler will handle the {@link LoadState}.
 * <br>
 * <br>
 * It starts loading the source on these events:
 * <ul>
 * <li>EditorShowState.IS_READY</li>
 * <li>LoadSettings.SOURCE</li>
 * </ul>
 */
@Deprecated
public class LoadStateEventHandler extends AbstractStateList implements
        $EventCall_EditorShowState_IS_READY.Synchrony<LoadState>,
        $EventCall_LoadSettings_SOURCE.Synchrony<LoadState> {

    /**
     * Both names go to getSynchronyEventNames; the main-thread list is empty.
     */
    private static final String[] loadStateEventNames = new String[]{
            "EditorShowState.IS_READY",
            "LoadSettings.SOURCE",
    };
    private static final String[] noEventNames = new String[]{
    };

    @Override
    public void onEditorReady(LoadState state) {
        state.startSourceLoading(getState(EditorShowState.class));
    }

    @Override
    public void onLoadSettingsSource(LoadState state) {
        state.startSourceLoading(getState(EditorShowState.class));
    }

    @Override
    public synchronized void add(Object element) {
        LoadState state = (LoadState) element;

        super.add(state);
        // One call covers both names, so a state whose keys hold both starts loading once here,
        // not twice.
        if (keys.contains("EditorShowState.IS_READY") ||
                keys.contains("LoadSettings.SOURCE")) {
            state.startSourceLoading(getState(EditorShowState.class));
        }
    }

    @Override
    public String[] getSynchronyEventNames() {
        return loadStateEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return noEventNames;
    }
}
