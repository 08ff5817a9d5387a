/*
 * Builds MediaItems for a label or a list of item ids, preferring the local LabelStore records and
 * turning to the remote source only for records that MediaItemFactory cannot build locally.
 * Locally built items come first in the result, followed by remote ones in response order. The
 * guids of every record that fails locally are collected and sent in a single fetchRemoteItems
 * call per request.
 */
package app.media2;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.source.Label;
import com.gallavio.client.storage.RecordCursor;
import com.gallavio.client.storage.StorageRecord;
import org.json.JSONArray;
import org.json.JSONObject;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

import app.labels.LabelStore;
import app.labels.RemoteItemsSource;

import app.sync.refresh.RefreshablePlugin;

import common.Optional;

public class LocalMediaItemSource implements MediaItemSource {

    /**
     * Supplies the stored records that are first tried as local files.
     */
    private final LabelStore localStore;
    /**
     * Used only for records that fail local construction.
     */
    private final RemoteItemsSource remoteClient;

    public LocalMediaItemSource(LabelStore localStore, RemoteItemsSource remoteClient) {
        this.localStore = localStore;
        this.remoteClient = remoteClient;
    }

    /**
     * Returns null when the store gives no cursor, and a list (possibly empty) otherwise.
     */
    @Override
    public List<MediaItem> getLabelItems(Label label) {
        RecordCursor cursor = localStore.queryItems(label);
        List<MediaItem> mediaItems = null;

        if (cursor != null) {
            mediaItems = new ArrayList<>();

            // Items that cannot be built locally are fetched from the server
            List<String> missingRemoteItems = new ArrayList<>();
            // The finally closes the cursor even if building an item or the remote fetch throws;
            // the remote fetch runs while the cursor is still open.
            try {
                while (cursor.hasMoreElements()) {
                    StorageRecord record = cursor.nextElement();

                    Optional<MediaItem> mediaItemResult = MediaItemFactory.createLocalMediaItem(record);
                    if (mediaItemResult.isPresent()) {
                        mediaItems.add(mediaItemResult.get());
                    } else {
                        // A record lands here when it has an unsupported extension, is a movie, or
                        // has no usable local file.
                        missingRemoteItems.add(MediaMetadataUtils.getGuid(record));
                    }
                }

                if (!missingRemoteItems.isEmpty()) {
                    JSONArray remoteItemsResponse = remoteClient.fetchRemoteItems(
                            missingRemoteItems,
                            label.isCollaborative() ? label.getGuid() : null);

                    // A null response just leaves the remote items out, and any entry that
                    // createRemoteMediaItem rejects is dropped, so the list can be shorter than
                    // the number of records.
                    if (remoteItemsResponse != null) {
                        for (int j = 0; j < remoteItemsResponse.length(); j++) {
                            JSONObject itemJson = remoteItemsResponse.optJSONObject(j);
                            Optional<MediaItem> withCurationInfo = MediaItemFactory.createRemoteMediaItem(itemJson);
                            if (withCurationInfo.isPresent()) {
                                mediaItems.add(withCurationInfo.get());
                            }
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return mediaItems;
    }

    /**
     * Unlike getLabelItems, this always returns a non-null list and never sends a label guid. Each
     * id is looked up one by one, so local results follow the order of itemIds.
     */
    @Override
    public List<MediaItem> getItemsByIds(List<Long> itemIds, RefreshablePlugin plugin) {
        List<MediaItem> mediaItems = new ArrayList<>();
        List<String> missingRemoteGuids = new ArrayList<>();

        for (Long id : itemIds) {
            StorageRecord storageRecord = localStore.itemById(id, plugin);
            Optional<MediaItem> mediaItemResult = MediaItemFactory.createLocalMediaItem(storageRecord);
            if (mediaItemResult.isPresent()) {
                mediaItems.add(mediaItemResult.get());
            } else {
                String guid = MediaMetadataUtils.getGuid(storageRecord);
                missingRemoteGuids.add(guid);
            }
        }

        if (!missingRemoteGuids.isEmpty()) {
            JSONArray remoteItemsResponse = remoteClient.fetchRemoteItems(missingRemoteGuids, null);

            if (remoteItemsResponse != null) {
                for (int j = 0; j < remoteItemsResponse.length(); j++) {
                    JSONObject itemJson = remoteItemsResponse.optJSONObject(j);
                    Optional<MediaItem> withCurationInfo = MediaItemFactory.createRemoteMediaItem(itemJson);
                    if (withCurationInfo.isPresent()) {
                        mediaItems.add(withCurationInfo.get());
                    }
                }
            }
        }

        return mediaItems;
    }

}
