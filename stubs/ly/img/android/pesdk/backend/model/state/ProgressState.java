// Stand-in for the IMG.LY SDK's ProgressState (outside code): whether an export is running in the
// editor session.
package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.state.manager.ImglyState;

public class ProgressState extends ImglyState {

    /**
     * Told about the progress of an export.
     */
    public interface ProgressCallback {
    }

    private boolean exportRunning = false;
    private ProgressCallback progressCallback;
    private long progressStart;
    private long progressEnd;
    private long progressValue;

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public void start() {
        notifyExportStart();
    }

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

    /**
     * The export has reached value of the range start to end.
     */
    public void setExportProgress(long start, long end, long value) {
        progressStart = start;
        progressEnd = end;
        progressValue = value;
        notifyEvent("ProgressState.EXPORT_PROGRESS");
    }

    /** The same under the name the JPEG saver calls (chunks done of the chunks). */
    public void setTo(int start, int end, int value) {
        setExportProgress(start, end, value);
    }
}
