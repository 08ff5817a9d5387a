/*
 * Loads MediaItems from the remote item service only. A label or a list of ids is first turned
 * into guids from local storage, then all guids are fetched in one request and built with
 * MediaItemFactory, which drops entries it rejects.
 */
package app.media2;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.Label;
import org.json.JSONArray;
import org.json.JSONObject;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

import app.labels.RemoteItemsSource;

import app.sync.refresh.RefreshablePlugin;

import common.Optional;

public class RemoteMediaItemSource implements MediaItemSource {

    private final RemoteItemsSource remoteClient;

    public RemoteMediaItemSource(RemoteItemsSource remoteClient) {
        this.remoteClient = remoteClient;
    }

    /**
     * Returns null when the remote response is null, and otherwise a list that may be shorter than
     * itemGuids.
     */
    private List<MediaItem> fetchRemoteItems(List<String> itemGuids, String labelGuid) {
        JSONArray remoteItemsResponse = remoteClient.fetchRemoteItems(itemGuids, labelGuid);
        List<MediaItem> mediaItems = null;

        if (remoteItemsResponse != null) {
            mediaItems = new ArrayList<>();

            for (int j = 0; j < remoteItemsResponse.length(); j++) {
                JSONObject itemJson = remoteItemsResponse.optJSONObject(j);
                Optional<MediaItem> withCurationInfo = MediaItemFactory.createRemoteMediaItem(itemJson);
                if (withCurationInfo.isPresent()) {
                    mediaItems.add(withCurationInfo.get());
                }
            }
        }

        return mediaItems;
    }

    /**
     * Always sends the label guid, whereas LocalMediaItemSource sends it only for collaborative
     * labels.
     */
    @Override
    public List<MediaItem> getLabelItems(Label label) {
        // Guids come from the Controller singleton's label storage, looked up by the label's
        // numeric id.
        Controller controller = Controller.getInstance();

        List<String> guids = controller.getLabels().getStorageManager().getItemGuidsForLabel(label.getId());

        return fetchRemoteItems(guids, label.getGuid());
    }

    /**
     * Ids are mapped to guids against the plugin's active table, and no label guid is sent.
     */
    @Override
    public List<MediaItem> getItemsByIds(List<Long> itemIds, RefreshablePlugin plugin) {
        List<String> remoteGuids = MediaMetadataUtils.getGuidsByIds(itemIds, plugin.getActiveTable());
        return fetchRemoteItems(remoteGuids, null);
    }
}
