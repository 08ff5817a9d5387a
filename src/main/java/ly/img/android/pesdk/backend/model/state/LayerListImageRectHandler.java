/*
 * Keeps LayerListSettings supplied with the image rect of the EditorShowState. Its only event,
 * EditorShowState.IMAGE_RECT, is declared as a main-thread event. Both the callback and the
 * catch-up in add therefore pass the EditorShowState from getState to updateImageRect on the main
 * thread.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * This EventHandler will handle the {@link LayerListSettings}.
 *
 * It updates the image rect of the layers from the {@link EditorShowState}.
 *
 * It reacts to these events:
 *  <ul>
 *     <li>EditorShowState.IMAGE_RECT</li>
 * </ul>
 */
@Deprecated
public class LayerListImageRectHandler extends AbstractStateList implements
        $EventCall_EditorShowState_IMAGE_RECT.MainThread<LayerListSettings> {

    private static final String[] noEventNames = new String[]{
    };
    /**
     * Returned by getMainThreadEventNames, while the Synchrony list stays empty.
     */
    private static final String[] imageRectEventNames = new String[]{
            "EditorShowState.IMAGE_RECT",
    };

    @Override
    public void onImageRectChanged(LayerListSettings state) {
        state.updateImageRect(getState(EditorShowState.class));
    }

    @Override
    public synchronized void add(Object element) {
        final LayerListSettings state = (LayerListSettings) element;

        super.add(state);
        // When keys already holds IMAGE_RECT, add posts the update instead of calling it inline,
        // matching the thread of onImageRectChanged whichever thread calls add.
        if (keys.contains("EditorShowState.IMAGE_RECT")) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadTask() {
                @Override
                public void run() {
                    state.updateImageRect((EditorShowState) getState(EditorShowState.class));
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
        return imageRectEventNames;
    }
}
