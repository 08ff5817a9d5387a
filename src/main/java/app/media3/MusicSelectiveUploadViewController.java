/*
 * Fragment for choosing music items from the account's table and uploading them. Items larger than
 * the account's maximum item size are shown as not selectable, and there is no limit on how many
 * may be chosen. Uploading passes the selected ids and the forced flag to a LocalItemRefresher
 * built over the active table. Scan updates toggle a progress spinner, and the end of a scan
 * reloads the items. The largest selected size is computed with an RxJava pipeline that blocks the
 * caller.
 */
package app.media3;

import android.content.Context;

import app.family.LocalItemRefresher;

import app.mediametadata.MediaMetadataUtils;

import app.screen.MenuView;

import app.titles.SelectionTitleProvider;

import com.gallavio.android.activities.MediaSourceFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.controller.TransferJobControl;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;

import java.util.Vector;

public class MusicSelectiveUploadViewController extends MediaSourceFragment implements TransferJobControl {
    private final LocalItemHandler itemHandler;

    public MusicSelectiveUploadViewController(SelectiveUploadActivity owner, Controller controller) {
        super(owner, controller);
        setMarksEnabled(false);
        // Built once and reused by every upload request.
        itemHandler = new LocalItemHandler(account, (Context) owner.getContext());
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are never consumed here.
        return false;
    }

    /**
     * A missing item yields an empty source, so flatMap simply drops that key.
     */
    private ObservableSource<StorageRecord> loadItem(Long key) throws Exception {
        StorageRecord item = MediaMetadataUtils.getItemByKey(key, getActiveTable());
        return (item != null) ? Observable.just(item) : Observable.empty();
    }

    /**
     * A null size yields an empty source, so that item is left out of the maximum.
     */
    private static ObservableSource<Long> getItemSize(StorageRecord item) throws Exception {
        Long size = MediaMetadataUtils.getSize(item);
        return (size != null) ? Observable.just(size) : Observable.empty();
    }

    private void notifyScanCompleted() {
        if (Log.isLoggable(3)) {
            Log.traceText("AndroidMusicSelectiveUploadViewController",
                    "notifyScanCompleted");
        }
        reloadItems();
    }

    /**
     * The progress spinner is shown only while a scan runs. Nothing changes unless the hosting context is a
     * MenuView.
     */
    protected void updateScanState(boolean isScanning) {
        if (view.getResult() instanceof MenuView) {
            MenuView menuView =(MenuView) view.getResult();
            menuView.setProgressVisible(isScanning);
        }
    }

    /**
     * When a scan ends, items are reloaded before the spinner is hidden.
     */
    public void setScanning(boolean isScanning) {
        if (!isScanning) {
            notifyScanCompleted();
        }
        updateScanState(isScanning);
    }

    @Override
    public Table getActiveTable() {
        return account.getTable();
    }

    @Override
    protected ThumbnailsGridViewController.ItemSelectability getItemSelectability(Long itemKey) {
        StorageRecord item = getItemMetadata(itemKey);
        if (item != null) {
            // E.g. size 5000000 against a maximum of 4000000 makes the item unselectable; a null
            // size falls through to the superclass rule.
            Long size = item.getLong(item.getColumnIndex("size"));
            if (size != null && size > account.getConfig().getMaxItemSize()) {
                return ThumbnailsGridViewController.ItemSelectability.NOT_SELECTABLE_DUE_TO_MAX_SIZE;
            }
        }
        return super.getItemSelectability(itemKey);
    }

    @Override
    protected String getSelectionTitle() {
        SelectionTitleProvider provider = new SelectionTitleProvider(this, controller.getSourceManager());
        return provider.getTitle();
    }

    @Override
    protected int getMaxItemsCount() {
        return Integer.MAX_VALUE;
    }


    @Override
    public void uploadSelectedItems(boolean forced) {
        // Each call builds a new refresher over the current table and the shared item handler.
        LocalItemRefresher refresher = new LocalItemRefresher(getActiveTable(), itemHandler);
        refresher.refreshItems(getSelectedItemIds(), forced);
    }

    @Override
    public int getSelectedIdsCount() {
        return 0;
    }

    @Override
    public Vector getSelectedIdsVector() {
        return null;
    }

    @Override
    public long getLargestSelectedItemSize() {
        // Takes the maximum over the loaded sizes, e.g. 3, 7 and one missing item give 7; an empty
        // selection gives the seed value 0; blockingGet waits on the calling thread.
        return Observable.fromIterable(getSelectedItemIds())
                .flatMap(key -> loadItem(key))
                .flatMap(item -> getItemSize(item))
                .reduce(0L, Math::max)
                .blockingGet();
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void selectAllItems() {
        selectAll();
    }

    @Override
    public boolean areAllSelected() {
        return isAllSelected();
    }
    
}
