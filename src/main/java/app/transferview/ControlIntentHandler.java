/*
 * Applies transfer view intents to the app-wide download control state. handle defers dispatch
 * into an Observable, so nothing changes until subscription, and each subscription applies the
 * intent again. Pause and play set the status on the DownloadTransferControlStore singleton, force
 * play sets the ForcedDownloadStore flag, and retry schedules the transfer trigger at once.
 */
package app.transferview;

import app.download.DownloadTransferControlStore;
import app.screen.ScreenNavigator;
import app.transfer.ObjectSource;

import com.gallavio.dal.ForcedDownloadStore;
import com.gallavio.transfer.ForcePlayIntent;
import com.gallavio.transfer.PauseIntent;
import com.gallavio.transfer.PlayIntent;
import com.gallavio.transfer.RetryIntent;
import com.gallavio.transfer.TransferControlStatus;
import com.gallavio.transfer.TransferTrigger;

import io.reactivex.Observable;

import java.util.concurrent.Callable;

public class ControlIntentHandler implements ObjectSource {
    protected final ScreenNavigator host;
    private final TransferTrigger transferTask;
    public ControlIntentHandler(ScreenNavigator host, TransferTrigger transferTask) {
        this.host = host;
        this.transferTask = transferTask;
    }

    @Override
    public Observable<Object> handle(final Object intent) {
        // fromCallable emits the result of dispatch once, and an exception thrown inside reaches
        // subscribers as onError.
        return Observable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return dispatch(intent);
            }
        });
    }

    private Object dispatch(Object intent) {
        if (intent instanceof PauseIntent) {
            DownloadTransferControlStore.getInstance().setTransferControlStatus(TransferControlStatus.Paused);
        } else if (intent instanceof PlayIntent) {
            DownloadTransferControlStore.getInstance().setTransferControlStatus(TransferControlStatus.Playing);
        } else if (intent instanceof ForcePlayIntent) {
            ForcedDownloadStore.getInstance().setForcedDownload(true);
        } else if (intent instanceof RetryIntent) {
            transferTask.scheduleNow();
        }
        // Other intent types change nothing and are still emitted unchanged.
        return intent;
    }
}
