/*
 * Lets FrameSettings pick a frame that fits the current transform. On TransformSettings.ASPECT,
 * handled on the Synchrony path, and once in add when keys already holds that name,
 * selectFrameForTransform receives TransformSettings and AssetConfig from getState.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;

/**
 * This EventHandler will handle the {@link FrameSettings}.
 * <br>
 * It reacts to these events:
 * <ul>
 * <li>TransformSettings.ASPECT</li>
 * </ul>
 */
@Deprecated
public class FrameSettingsAspectHandler extends AbstractStateList implements
        $EventCall_TransformSettings_ASPECT.Synchrony<FrameSettings> {

    /**
     * Returned as the only Synchrony event; noEventNames keeps the main-thread list empty.
     */
    private static final String[] aspectEventNames = new String[]{
            "TransformSettings.ASPECT",
    };
    private static final String[] noEventNames = new String[]{
    };

    @Override
    public void onAspectChanged(FrameSettings state) {
        state.selectFrameForTransform(getState(TransformSettings.class), getState(AssetConfig.class));
    }

    @Override
    public synchronized void add(Object element) {
        FrameSettings state = (FrameSettings) element;

        super.add(state);
        // Same call as onAspectChanged, made right after the element is registered.
        if (keys.contains("TransformSettings.ASPECT")) {
            state.selectFrameForTransform(getState(TransformSettings.class), getState(AssetConfig.class));
        }
    }

    @Override
    public String[] getSynchronyEventNames() {
        return aspectEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return noEventNames;
    }
}
