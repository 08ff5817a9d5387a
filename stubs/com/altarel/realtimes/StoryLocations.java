/*
 * Stand-in for the RealTimes SDK's StoryLocations (the SDK can't be had): where a story's items
 * were taken - their centre and the city, region and country most of them name - and the steps
 * story creation uses to start, copy and finish a story. timeOffset shifts times before they are
 * cut into days (timeOffsets.get(h) starts a day h hours later than midnight UTC).
 */
package com.altarel.realtimes;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryLocations {

    public static final List<Long> timeOffsets = new ArrayList<>();

    static {
        for (int hour = 0; hour < 24; hour++) {
            timeOffsets.add(-hour * 3600000L);
        }
    }

    public static long timeOffset;

    /**
     * A name most of the places give, and another name given as often (its conflict), if any.
     */
    public static class EstimatedLocation {
        private final String name;
        private final String conflict;

        EstimatedLocation(String name, String conflict) {
            this.name = name;
            this.conflict = conflict;
        }

        public String getName() {
            return name;
        }

        public String getConflict() {
            return conflict;
        }
    }

    private final List<Location> locations = new ArrayList<>();

    void add(Location location) {
        locations.add(location);
    }

    /**
     * The mean of the places that have coordinates, or null when none has.
     */
    public Location getCenter() {
        double latitude = 0;
        double longitude = 0;
        int count = 0;
        for (Location location : locations) {
            if (location.hasCoordinates()) {
                latitude += location.getLatitude();
                longitude += location.getLongitude();
                count++;
            }
        }
        return count == 0 ? null : new Location(latitude / count, longitude / count);
    }

    public EstimatedLocation getCity() {
        List<String> names = new ArrayList<>();
        for (Location location : locations) {
            names.add(location.getCity());
        }
        return estimate(names);
    }

    public EstimatedLocation getRegion() {
        List<String> names = new ArrayList<>();
        for (Location location : locations) {
            names.add(location.getRegion());
        }
        return estimate(names);
    }

    public EstimatedLocation getCountry() {
        List<String> names = new ArrayList<>();
        for (Location location : locations) {
            names.add(location.getCountry());
        }
        return estimate(names);
    }

    private static EstimatedLocation estimate(List<String> names) {
        Map<String, Integer> counts = new HashMap<>();
        String best = null;
        String conflict = null;
        for (String name : names) {
            if (name == null) {
                continue;
            }
            int count = counts.containsKey(name) ? counts.get(name) + 1 : 1;
            counts.put(name, count);
        }
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (best == null || entry.getValue() > counts.get(best)) {
                best = entry.getKey();
                conflict = null;
            } else if (entry.getValue().equals(counts.get(best))) {
                conflict = entry.getKey();
            }
        }
        return best == null ? null : new EstimatedLocation(best, conflict);
    }

    /**
     * The name of the place most of the story's items were taken: their city, else their region,
     * else their country; null when none is known.
     */
    public static String getLocationName(Story story) {
        StoryLocations locations = story.getLocations();
        EstimatedLocation place = locations.getCity();
        if (place == null) {
            place = locations.getRegion();
        }
        if (place == null) {
            place = locations.getCountry();
        }
        return place == null ? null : place.getName();
    }

    /**
     * A new story of the given type holding the item (and its place).
     */
    public static Story createStory(MediaItem item, StoryType type) {
        Story story = new Story(type, new ArrayList<MediaItem>(), null);
        story.addMediaItem(item);
        story.addItemToLocation(item);
        return story;
    }

    /**
     * A new story of the given type with the items (and places) of story.
     */
    public static Story copyStory(Story story, StoryType type) {
        Story copy = new Story(type, new ArrayList<MediaItem>(), story.getTitle());
        for (MediaItem item : story.getItems()) {
            copy.addMediaItem(item);
            copy.addItemToLocation(item);
        }
        return copy;
    }

    /**
     * A finished story takes the title of the calendar event it falls in, when one matches.
     */
    public static Story finalizeStory(Story story, Location homeLocation, Context context, StoryBuilder storyBuilder) {
        String title = CalendarEventsStoryNaming.buildStoryCalendarTitleGenerator().titleForStory(story);
        if (title != null) {
            story.setTitle(title);
        }
        return story;
    }
}
