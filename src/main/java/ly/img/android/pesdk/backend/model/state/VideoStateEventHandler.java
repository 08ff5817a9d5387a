/*
 * Resets the presentation time of each VideoState when an export starts. The
 * EditorSaveSettings.EXPORT_START event calls resetPresentationTime on the Synchrony path. Right
 * after registering a state, add makes the same call when keys already holds that name.
 */
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.events.$EventCall_EditorSaveSettings_EXPORT_START;
import ly.img.android.pesdk.backend.model.state.manager.AbstractStateList;

/**
 * This EventHandler will handle the {@link VideoState}.
 *
 * It will call {@link VideoState#resetPresentationTime()} on "EditorSaveSettings.EXPORT_START".
 *
 * It reacts to these events:
 *  <ul>
 *      <li>EditorSaveSettings.EXPORT_START</li>
 * </ul>
 */
@Deprecated
public class VideoStateEventHandler extends AbstractStateList implements
        $EventCall_EditorSaveSettings_EXPORT_START.Synchrony<VideoState> {

    /**
     * The sole Synchrony event; the main-thread list is empty.
     */
    private static final String[] exportStartEventNames = new String[]{
            "EditorSaveSettings.EXPORT_START",
    };
    private static final String[] noEventNames = new String[]{
    };

    @Override
    public void onExportStart(VideoState state) {
        state.resetPresentationTime();
    }

    @Override
    public synchronized void add(Object element) {
        VideoState state = (VideoState) element;

        super.add(state);
        // Runs on the calling thread, like the Synchrony callback onExportStart.
        if (keys.contains("EditorSaveSettings.EXPORT_START")) {
            state.resetPresentationTime();
        }
    }

    @Override
    public String[] getSynchronyEventNames() {
        return exportStartEventNames;
    }

    @Override
    public String[] getMainThreadEventNames() {
        return noEventNames;
    }
}
