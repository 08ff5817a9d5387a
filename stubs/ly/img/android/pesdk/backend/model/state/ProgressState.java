// Stand-in for the IMG.LY SDK's ProgressState (outside code): whether an export is running in the
// editor session.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class ProgressState extends ImglyState {

    private boolean exportRunning = false;

    public boolean isInProgress() {
        return exportRunning;
    }

    public void notifyExportStart() {
        exportRunning = true;
        notifyEvent("ProgressState.EXPORT_START");
    }

    public void notifyExportFinish() {
        exportRunning = false;
        notifyEvent("ProgressState.EXPORT_FINISH");
    }
}
