/*
 * Read interface over a list of media items addressed by zero-based index; LabelCollection fills
 * the list in load and answers the index getters from it.
 */
package com.gallavio.client.collection;

import media.ItemId;
import media.MediaItem;

public interface ItemCollection {
    LoadCollectionResult load() throws Exception;

    MediaItem getThumbnail(int index);

    double getSize(int index);

    String getName(int index);

    ItemId getSource(int index);

    String getDescription(int index);

    ViewTypes.ViewType getItemViewType(int index);

    int getItemsCount();

    String getId(int index);
}
