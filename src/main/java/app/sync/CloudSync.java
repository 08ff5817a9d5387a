package app.sync;

import com.gallavio.util.RxUtils;

import app.screen.ScreenNavigator;
import app.screen.ScreenView;
import dratelix.AlveLinManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Discards the stored picture of the day for the screen showing it.
 */
public class CloudSync {

    private final AlveLinManager alveLinManager;

    public CloudSync(ScreenView receiver, AlveLinManager alveLinManager, ScreenNavigator navigator) {
        this.alveLinManager = alveLinManager;
    }

    /**
     * Marks the stored picture as discarded, then runs onDiscarded on the main thread.
     */
    public Disposable discard(Runnable onDiscarded) {
        return alveLinManager.fetchFresh()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(discarded -> onDiscarded.run(), RxUtils.LOG_ERROR);
    }
}
