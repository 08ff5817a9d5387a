/*
 * Memoizes each item's tags from a TagsProvider, keyed by item identifier, and caps how many
 * provider calls may be made. getTags stores the raw list; getHashMapCache builds a lowercase-name
 * lookup on top of it and caches that too.
 */
package com.altarel.realtimes.aistories;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import logging.Logger;

/**
 * Cache facilitating tags lookups.
 */

public class TagsCache {
    private final HashMap<String, List<Tag>> tagsByItem; // tags by item id
    private final HashMap<String, HashMap<String, Tag>> tagMapByItem;
    /**
     * Decremented for each uncached item that getTags sees, whether or not the provider is called.
     */
    private int remainingLookups;
    private final TagsProvider provider;

    private final static String TAG = TagsCache.class.getSimpleName();

    public TagsCache(TagsProvider provider, int remainingLookups) {
        this.provider = provider;
        this.remainingLookups = remainingLookups;

        tagsByItem = new HashMap<String, List<Tag>>();
        tagMapByItem = new HashMap<String, HashMap<String, Tag>>();
    }

    public HashMap<String, Tag> getHashMapCache(MediaItem item) {
        HashMap<String, Tag> cache;
        if (tagMapByItem.containsKey(item.getIdentifier())) {
            cache = tagMapByItem.get(item.getIdentifier());
        } else {
            List<Tag> tags = getTags(item);
            cache = new HashMap<String, Tag>();
            for (Tag tag : tags) {
                // If two tags share a name after lowercasing, the later one replaces the earlier.
                cache.put(tag.name.toLowerCase(Locale.ENGLISH), tag);
            }
            tagMapByItem.put(item.getIdentifier(), cache);
        }
        return cache;
    }

    public List<Tag> getTags(MediaItem item) {

        List<Tag> tags;
        if (tagsByItem.containsKey(item.getIdentifier())) {
            tags = tagsByItem.get(item.getIdentifier());
        } else {
            // Post-decrement: a budget of 2 allows exactly two provider calls. Once it is spent,
            // items get an empty list, and that list is cached too, so they are never fetched
            // later through this cache.
            if (remainingLookups-- > 0) {
                tags = provider.getTags(item);
            } else {
                Logger.debug(TAG, "Max tagged image limit reached for this story. Tags not fetched from TagsProvider");
                tags = new ArrayList<>();
            }
            tagsByItem.put(item.getIdentifier(), tags);
        }
        return tags;
    }
}
