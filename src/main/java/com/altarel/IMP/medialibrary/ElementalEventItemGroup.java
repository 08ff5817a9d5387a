package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * An event built by EventGrouper: consecutive items of one day and place. Items are picked for a
 * story best first (sharpness plus faces); the group's priority is the number of items it still
 * has to offer, so groups that gave fewer items come first.
 */
public class ElementalEventItemGroup extends MediaItemGroup {

    private final List<MediaItem> picked = new ArrayList<>();

    public ElementalEventItemGroup(MediaItem first) {
        addMediaItem(first);
        addItemToLocation(first);
    }

    public int getPriority() {
        return getSize() - picked.size();
    }

    public int getPickedCount() {
        return picked.size();
    }

    /** The best item not yet picked, or null when all were. */
    public MediaItem pickItem() {
        MediaItem best = null;
        for (MediaItem item : getItems()) {
            if (!picked.contains(item) && (best == null || quality(item) > quality(best))) {
                best = item;
            }
        }
        if (best != null) {
            picked.add(best);
        }
        return best;
    }

    private static float quality(MediaItem item) {
        return item.getSharpness() + item.getFaces();
    }
}
