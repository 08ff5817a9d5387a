package app.sync;

import com.gallavio.alvelin.AlveLin;

import dratelix.AlveLinManager;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Finds the date the stored picture of the day was taken, so the gallery can be opened there.
 */
public class SyncStatusHandler {

    private final AlveLinManager alveLinManager;

    public SyncStatusHandler(AlveLinManager alveLinManager) {
        this.alveLinManager = alveLinManager;
    }

    /**
     * onDate gets the date taken of the stored picture, on the main thread. With no stored
     * picture, or when reading it fails, onUnavailable runs instead.
     */
    public Disposable requestDate(Consumer<Long> onDate, Consumer<Object> onUnavailable) {
        return alveLinManager.getStoredAlveLin3()
                .map(AlveLin::getDateTaken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDate, onUnavailable::accept, () -> onUnavailable.accept(alveLinManager));
    }
}
