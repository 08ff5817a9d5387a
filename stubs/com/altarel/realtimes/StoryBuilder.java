/*
 * Stand-in for the RealTimes SDK's StoryBuilder (the SDK can't be had): what stories are made
 * from (a provider of media items), how many items a story takes, the home location if the caller
 * knows it, and who is told of each story made.
 */
package com.altarel.realtimes;

import android.content.Context;

public class StoryBuilder {

    public interface StoryConsumer {
        void onStoryCreated(StoryBuilder storyBuilder, Story story);
    }

    private final Context context;
    private final MediaItemProvider mediaItemProvider;
    private final int minMediaItemsPerStory;
    private final int maxMediaItemsPerStory;
    private final boolean usesHomeLocation;
    private Location homeLocation;
    private StoryConsumer storyConsumer;

    /**
     * homeLocation: the user's home, or null to have story creation find it from the items.
     */
    public StoryBuilder(Context context, MediaItemProvider mediaItemProvider, int minMediaItemsPerStory,
                        int maxMediaItemsPerStory, Location homeLocation) {
        this.context = context;
        this.mediaItemProvider = mediaItemProvider;
        this.minMediaItemsPerStory = minMediaItemsPerStory;
        this.maxMediaItemsPerStory = maxMediaItemsPerStory;
        this.usesHomeLocation = homeLocation != null;
        this.homeLocation = homeLocation;
    }

    public Context getContext() {
        return context;
    }

    public MediaItemProvider getMediaItemProvider() {
        return mediaItemProvider;
    }

    public int getMinMediaItemsPerStory() {
        return minMediaItemsPerStory;
    }

    public int getMaxMediaItemsPerStory() {
        return maxMediaItemsPerStory;
    }

    public boolean doesUseHomeLocation() {
        return usesHomeLocation;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public StoryConsumer getStoryConsumer() {
        return storyConsumer;
    }

    public void setStoryConsumer(StoryConsumer storyConsumer) {
        this.storyConsumer = storyConsumer;
    }
}
