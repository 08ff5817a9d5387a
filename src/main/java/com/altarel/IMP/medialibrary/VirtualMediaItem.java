package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * One media item that stands for copies of it on several devices (local, cloud...). The copies
 * report their property changes to it.
 */
public class VirtualMediaItem extends MediaItem {

    private final List<MediaItem> items = new ArrayList<>();

    public void addItem(MediaItem item) {
        items.add(item);
        item.setVirtualItem(this);
    }

    public List<MediaItem> getItems() {
        return items;
    }

    /** The copy the virtual item was made from: its first. */
    public MediaItem getBackingItem() {
        return items.isEmpty() ? null : items.get(0);
    }
}
