/*
 * Stand-in for the RealTimes SDK's elemental story (the SDK can't be had): a run of items taken on
 * one day, in date order, the duplicates among them (shots whose signature repeats the one before)
 * and its best-scored item as representative.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;

public class ElementalStory {
    private final List<MediaItem> items = new ArrayList<MediaItem>();
    private int duplicateCount;

    void add(MediaItem item) {
        if (!items.isEmpty()) {
            MediaItem last = items.get(items.size() - 1);
            if (item.isAnalysed() && last.isAnalysed()
                    && item.getCurationInfo().getSignature().isDuplicateOf(last.getCurationInfo().getSignature(),
                    Math.abs(item.getCreationDate().getTime() - last.getCreationDate().getTime()))) {
                duplicateCount++;
            }
        }
        items.add(item);
    }

    public List<MediaItem> getItems() {
        return items;
    }

    /** Items that are not duplicates. */
    public int getItemCount() {
        return items.size() - duplicateCount;
    }

    public int getDuplicateCount() {
        return duplicateCount;
    }

    public int getTotalCount() {
        return items.size();
    }

    /** The item of the highest curation score (the first item when none is scored). */
    public MediaItem getRepresentative() {
        MediaItem best = items.get(0);
        for (MediaItem item : items) {
            if (item.getCurationInfo() != null && (best.getCurationInfo() == null
                    || item.getCurationInfo().getScore() > best.getCurationInfo().getScore())) {
                best = item;
            }
        }
        return best;
    }
}
