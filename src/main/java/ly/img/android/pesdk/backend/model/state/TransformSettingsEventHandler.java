/*
 * Applies the source info of LoadState to each TransformSettings in this list.
 * LoadState.SOURCE_INFO is registered only as a main-thread event. Both onSourceInfoChanged and
 * the immediate call that add makes when keys already holds that name pass the LoadState from
 * getState to applySourceInfo.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_LoadState_SOURCE_INFO;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This EventHandler will handle the {@link TransformSettings}.
 * <br>
 * <br>
 * It applies the source info of the {@link LoadState}.
 * <br>
 * It reacts to these events:
 * <ul>
 * <li>LoadState.SOURCE_INFO</li>
 * </ul>
 */
@Deprecated
public class TransformSettingsEventHandler extends AbstractStateList implements
        $EventCall_LoadState_SOURCE_INFO.MainThread<TransformSettings> {

    private static final String[] noEventNames = new String[]{
    };
    /**
     * Returned by getMainThreadEventNames, matching the MainThread interface implemented above;
     * the Synchrony list is empty.
     */
    private static final String[] sourceInfoEventNames = new String[]{
            "LoadState.SOURCE_INFO",
    };

    @Override
    public void onSourceInfoChanged(TransformSettings state) {
        state.applySourceInfo(getState(LoadState.class));
    }

    @Override
    public synchronized void add(Object element) {
        final TransformSettings state = (TransformSettings) element;

        super.add(state);
        if (keys.contains("LoadState.SOURCE_INFO")) {
            // Posted rather than called inline, so applySourceInfo runs on the main thread
            // whichever thread calls add.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    state.applySourceInfo((LoadState) getState(LoadState.class));
                }
            });
        }
    }

    @Override
    public String[] getSynchronyEventNames() {
        return noEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return sourceInfoEventNames;
    }
}
