/*
 * Applies transfer view intents to upload control state held by injected objects rather than
 * singletons. handle wraps dispatch in a deferred Observable that acts on each subscription and
 * emits the intent itself. Pause and play write a status to statusSink, force play sets
 * playbackOverride, and retry schedules transferTask immediately.
 */
package app.transferview;

import app.screen.ScreenNavigator;
import app.transfer.ForcedUploadState;
import app.transfer.ObjectSource;
import app.transfer.UploadControlStatus;

import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferTrigger;

import io.reactivex.Observable;

import java.util.concurrent.Callable;

public class PlaybackIntentHandler implements ObjectSource {
    protected final ScreenNavigator host;
    protected final TransferTrigger transferTask;
    /**
     * Receives Paused or Playing from pause and play intents.
     */
    private final UploadControlStatus statusSink;
    /**
     * Set to forced by a ForcePlayIntent, and this class never clears it.
     */
    private final ForcedUploadState playbackOverride;
    public PlaybackIntentHandler(ScreenNavigator host, TransferTrigger transferTask, UploadControlStatus statusSink, ForcedUploadState playbackOverride) {
        this.host = host;
        this.transferTask = transferTask;
        this.statusSink = statusSink;
        this.playbackOverride = playbackOverride;
    }

    @Override
    public Observable<Object> handle(final Object intent) {
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return dispatch(intent);
            }
        });
    }

    private Object dispatch(Object intent) {
        // Only the first matching branch runs, and any other object passes through with no effect.
        if (intent instanceof PauseIntent) {
            statusSink.setStatus(TransferControlStatus.Paused);
        } else if (intent instanceof PlayIntent) {
            statusSink.setStatus(TransferControlStatus.Playing);
        } else if (intent instanceof ForcePlayIntent) {
            playbackOverride.setForced(true);
        } else if (intent instanceof RetryIntent) {
            transferTask.scheduleNow();
        }
        return intent;
    }
}
