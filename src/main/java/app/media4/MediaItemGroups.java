/*
 * Bundles four media item lists, which are stored by reference as given and not copied.
 */
package app.media4;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

public class MediaItemGroups {
	private List<MediaItem> firstItems;
	private List<MediaItem> secondItems;
	private List<MediaItem> thirdItems;
	private List<MediaItem> fourthItems;

	public MediaItemGroups(List<MediaItem> firstItems, List<MediaItem> secondItems, List<MediaItem> thirdItems,
	        List<MediaItem> fourthItems) {
		this.firstItems = firstItems;
		this.secondItems = secondItems;
		this.thirdItems = thirdItems;
		this.fourthItems = fourthItems;
	}

	/**
	 * Unlike the other three lists, the first list is only exposed through an iterator.
	 */
	public Iterator<MediaItem> firstItemsIterator() {
		return this.firstItems.iterator();
	}

	public List<MediaItem> getSecondItems() {
		return this.secondItems;
	}

	public List<MediaItem> getThirdItems() {
		return this.thirdItems;
	}

	public List<MediaItem> getFourthItems() {
		return this.fourthItems;
	}
}
