/*
 * Clusters a list of media items into a MediaItemHolder and reports a name.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.List;

public interface MediaClusterer {
	public MediaItemHolder cluster(List<MediaItem> mediaItems);

	public String getName();
}
