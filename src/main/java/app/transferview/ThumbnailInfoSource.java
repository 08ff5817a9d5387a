/*
 * Maps a transfer item to display metadata: name, size and media type from its stored record, plus
 * a thumbnail path from ThumbnailsProvider. The thumbnail lookup is raced against a 300 ms timer,
 * so the view gets metadata promptly even when thumbnails are slow.
 */
package app.transferview;

import app.mediametadata.MediaMetadataUtils;
import app.transfer.ItemMapper;
import app.transfer.TransferItemInfoData;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.source.ThumbnailsProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.StringUtils;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class ThumbnailInfoSource implements ItemMapper<ItemInfo, TransferItemInfoData> {
    @Override
    public Observable<TransferItemInfoData> map(ItemInfo item) {
        StorageRecord storageItem;
        Observable<TransferItemInfoData> thumbnailProvider;
        // The EMPTY placeholder produces no emissions at all, not blank metadata.
        if (ItemInfo.EMPTY.equals(item)) {
            return Observable.empty();
        }
        storageItem = storageItem(item);
        // Keeps the first non-empty thumbnail path, so this emits at most once and then completes,
        // or completes empty.
        thumbnailProvider = newProvider(item).observeThumbnails(storageItem, item.refreshablePlugin)
                .filter(thumbnailInfo -> hasUrl(thumbnailInfo))
                .map(thumbnailInfo -> urlOf(thumbnailInfo))
                .firstElement().map(thumbnailPath -> toThumbnailData(storageItem, thumbnailPath)).toObservable();

        Observable<Long> timer = Observable.timer(300, TimeUnit.MILLISECONDS);
        // Metadata with a null thumbnail, shown early after a timeout or alone when no thumbnail
        // is found.
        Observable<TransferItemInfoData> singleValue = Observable.just(new TransferItemInfoData(fileName(storageItem), fileSize(storageItem), mediaType(storageItem), null));
        // For example, a path arriving at 120 ms gives one full emission. If none has arrived by
        // 300 ms, a fresh subscription first emits singleValue and then the thumbnail if one
        // comes. If the lookup completes empty in time, switchIfEmpty supplies singleValue.
        return thumbnailProvider.timeout(timer, transferInfo2 -> timer, thumbnailProvider.startWith(singleValue)
        ).switchIfEmpty(singleValue);
    }

    private static ThumbnailsProvider newProvider(ItemInfo item) {
        return new ThumbnailsProvider(item.refreshablePlugin, Controller.getInstance());
    }

    /**
     * These field helpers return null when no record exists for the item's key.
     */
    private static String fileName(StorageRecord record) {
        return record != null ? record.getString(record.getColumnIndex("name")) : null;
    }

    private static Long fileSize(StorageRecord record) {
        return record != null ? record.getLong(record.getColumnIndex("size")) : null;
    }

    private static boolean hasUrl(ThumbnailsProvider.ThumbnailInfo info) throws Exception {
        return StringUtils.isNotEmpty(info.thumbnailPath);
    }

    private static String urlOf(ThumbnailsProvider.ThumbnailInfo info) throws Exception {
        return info.thumbnailPath;
    }

    private static String mediaType(StorageRecord record) {
        return record != null ? record.getString(record.getColumnIndex("media_type")) : null;
    }

    private static StorageRecord storageItem(ItemInfo item) {
        return MediaMetadataUtils.getItemByKey(item.itemId, item.refreshablePlugin.getActiveTable());
    }

    private static TransferItemInfoData toThumbnailData(StorageRecord record, String thumbnailPath) throws Exception {
        return new TransferItemInfoData(fileName(record), fileSize(record), mediaType(record), thumbnailPath);
    }
}
