/*
 * Stand-in for the RealTimes SDK's StoryCreator interface (the SDK can't be had): makes the
 * stories of a StoryBuilder's items.
 */
package com.altarel.realtimes;

import java.util.List;

public interface StoryCreator {
    List<Story> createStories(StoryBuilder storyBuilder);
}
