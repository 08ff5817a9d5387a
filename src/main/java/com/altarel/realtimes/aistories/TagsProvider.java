package com.altarel.realtimes.aistories;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * Tags the photos of a story; AI stories match templates against the tags.
 */
public interface TagsProvider {

    List<Tag> getTags(MediaItem item);

    /** Whether the service can tag photos now (an AI story is made only then). */
    default boolean isTaggingAvailable() {
        return true;
    }

    /** How many photos of one story the service may be asked to tag. */
    default int getMaxTaggingServiceRequestsPerStory() {
        return TagEnhancedStoryTemplateMatcher.MAX_TAGGED_ITEMS_COUNT;
    }
}
