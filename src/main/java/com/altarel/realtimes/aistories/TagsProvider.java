package com.altarel.realtimes.aistories;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * Tags the photos of a story; AI stories match templates against the tags.
 */
public interface TagsProvider {

    List<Tag> getTags(MediaItem item);
}
