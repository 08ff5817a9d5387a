package app.sync;

import android.content.ContentUris;
import android.provider.MediaStore;

import com.gallavio.alvelin.AlveLin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;

import dratelix.AlveLinManager;
import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import mediametadata.ItemLookup;

/**
 * Finds the stored picture of the day in the gallery, so the gallery can be opened at it.
 */
public class SyncStatusHandler {

    private final AlveLinManager alveLinManager;

    public SyncStatusHandler(AlveLinManager alveLinManager) {
        this.alveLinManager = alveLinManager;
    }

    /**
     * onDate gets the id of the stored picture's item in the gallery (the id its grid scrolls to),
     * on the main thread. With no stored picture, or when it is not in the gallery, onUnavailable
     * runs instead.
     */
    public Disposable requestDate(Consumer<Long> onDate, Consumer<Object> onUnavailable) {
        return alveLinManager.getStoredAlveLin3()
                .flatMap(SyncStatusHandler::galleryItemId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onDate, onUnavailable::accept, () -> onUnavailable.accept(alveLinManager));
    }

    /** A local pick is found by its media store uri, a remote one by its guid; none when it is not in the gallery. */
    private static Maybe<Long> galleryItemId(AlveLin pick) {
        Table gallery = Controller.getInstance().getConnector().getSourceById(2048).getActiveTable();
        StorageRecord item = pick.isLocal()
                ? ItemLookup.findItemByUri(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getProvider().getId()), gallery)
                : ItemLookup.findItemByGuid(String.valueOf(pick.getProvider().getGuid()), gallery);
        return item != null ? Maybe.just(((Number) item.getKey()).longValue()) : Maybe.empty();
    }
}
