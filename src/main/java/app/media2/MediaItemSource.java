/*
 * Contract for loading MediaItems by label or by storage item ids, implemented here by a
 * local-first source and a remote-only source.
 */
package app.media2;

import com.gallavio.client.source.Label;
import com.altarel.realtimes.MediaItem;

import java.util.List;

import app.sync.refresh.RefreshablePlugin;

public interface MediaItemSource {

    List<MediaItem> getLabelItems(Label label);

    List<MediaItem> getItemsByIds(List<Long> itemIds, RefreshablePlugin plugin);
}
