/*
 * Stand-in for the RealTimes SDK's story grouper (the SDK can't be had): splits items sorted by
 * creation date into stories, one per run of items taken on the same calendar day.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StoryGrouper {

    public static List<ElementalStory> groupStories(List<MediaItem> items) {
        List<ElementalStory> stories = new ArrayList<ElementalStory>();
        ElementalStory story = null;
        Calendar last = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        for (MediaItem item : items) {
            day.setTime(item.getCreationDate());
            if (story == null || day.get(Calendar.YEAR) != last.get(Calendar.YEAR)
                    || day.get(Calendar.DAY_OF_YEAR) != last.get(Calendar.DAY_OF_YEAR)) {
                story = new ElementalStory();
                stories.add(story);
            }
            story.add(item);
            last.setTime(item.getCreationDate());
        }
        return stories;
    }
}
