/*
 * Presents a collection as a forward cursor. moveToFirst starts a fresh iterator and can be called
 * again to restart, moveToNext advances it, and getMediaItem returns the item last moved to.
 */
package com.altarel.realtimes;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

public class CollectionMediaItemProvider implements MediaItemProvider {

    private Collection<MediaItem> items;
    private Iterator<MediaItem> iterator;

    private MediaItem current;

    public CollectionMediaItemProvider(Collection<MediaItem> items) {
        Objects.requireNonNull(items, "Expecting non-null Collection of MediaItems");
        this.items = items;
    }

    @Override
    public MediaItem getMediaItem() {
        return current;
    }

    @Override
    public boolean moveToFirst() {
        iterator = items.iterator();
        if(iterator.hasNext()) {
            current = iterator.next();
            return true;
        }
        return false;
    }

    @Override
    public boolean moveToNext() {
        // Calling this before moveToFirst returns false, and a null element also reads as the end.
        if(iterator == null) return false;

        if(iterator.hasNext()) {
            current = iterator.next();
        } else {
            current = null;
        }
        return current != null;
    }
}
