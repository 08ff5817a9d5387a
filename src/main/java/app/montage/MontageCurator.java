/*
 * Produces curation info for a storage record. The record is turned into a local media item,
 * passed through one shared Curator, and the item's curation info is serialized to JSON. The
 * Curator is built once in the constructor; if that throws, the holder stays empty and items are
 * serialized without being curated. Curation failures are logged and swallowed, so getCurationInfo
 * still returns whatever curation info the item carries.
 */
package app.montage;

import android.content.Context;

import app.media2.CurationInfoFactory;
import app.media2.MediaItemFactory;

import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.storage.StorageRecord;
import com.gallavio.util.LogUtils;
import com.altarel.realtimes.Curator;
import com.altarel.realtimes.MediaItem;

import java.util.Arrays;

import common.Optional;

public class MontageCurator implements CurationInfoProvider {
    private Optional<Curator> curatorHolder;

    /**
     * Catches Throwable, not only Exception, so an Error during Curator construction also leaves
     * the holder empty instead of failing the caller.
     */
    public MontageCurator(Context context) {
        try {
            curatorHolder = Optional.of(new Curator(context));
        } catch (Throwable th) {
            LogUtils.logWithThrowable("MontageCurator", () -> curatorInitFailedMessage(), th);
            curatorHolder = Optional.empty();
        }
    }

    /**
     * The result is read back from the item itself rather than from curateItems, so the JSON
     * reflects the item's state whether curation ran, was skipped or failed.
     */
    private Optional<String> curateItem(final MediaItem mediaItem) {
        LogUtils.info("MontageCurator", () -> curatingMessage());
        try {
            curatorHolder.ifPresent(curator -> runCuration(mediaItem, curator));
        } catch (Throwable th) {
            LogUtils.logWithThrowable("MontageCurator", () -> curationFailedMessage(), th);
        }
        return CurationInfoFactory.toJsonString(mediaItem.getCurationInfo(), mediaItem.getMediaType());
    }

    private static void runCuration(MediaItem mediaItem, Curator curator) {
        // Wraps the single item in a one-element list and passes null for the two other arguments.
        curator.curateItems(Arrays.asList(mediaItem), null, null);
    }

    @Override // com.gallavio.client.controller.CurationInfoProvider
    public Optional<String> getCurationInfo(StorageRecord storageRecord) {
        // Records that cannot become a local media item yield an empty result without touching the
        // curator.
        Optional<MediaItem> createLocalMediaItem = MediaItemFactory.createLocalMediaItem(storageRecord);
        if (createLocalMediaItem.isPresent()) {
            return curateItem(createLocalMediaItem.get());
        }
        return Optional.empty();
    }

    private static String curatingMessage() {
        return "Curating item";
    }

    private static String curationFailedMessage() {
        return "Failed to perform item curation";
    }

    private static String curatorInitFailedMessage() {
        return "Failed to create curator instance";
    }
}
