/*
 * Names a story after an event whose time span encloses the story's and whose country, region and
 * city constraints match the story's estimated locations. setStoryNamingEvents stores a filtered
 * list in a static field, and buildStoryCalendarTitleGenerator wraps whatever list is current in a
 * new instance. titleForStory takes the first matching event in list order and fills its title
 * template, substituting the story's location for "<location>". No match, a missing location or
 * any exception yields null.
 */
package com.altarel.realtimes;

import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CalendarEventsStoryNaming {

    /**
     * Set only by setStoryNamingEvents, which replaces it with a fresh list, so instances built
     * earlier keep the list they were given.
     */
    private static List<StoryNamingEvent> storyNamingEvents;

    private List<StoryNamingEvent> events;

    CalendarEventsStoryNaming(List<StoryNamingEvent> storyNamingEvents) {
        events = storyNamingEvents;
    }

    /**
     * Returns the first event in list order that matches, so earlier events win over later ones
     * that also match.
     */
    private StoryNamingEvent findMatchingEvent(Story story) {
        StoryNamingEvent event = null;

        Iterator<StoryNamingEvent> it = events.iterator();

        while (it.hasNext()) {
            StoryNamingEvent evt = it.next();

            if(matchesEvent(story, evt)) {
                event = evt;
                break;
            }
        }
        return event;
    }

    /**
     * A template that names a location, applied to a story with no usable location, gives null;
     * titleForStory then returns null without trying later events.
     */
    private String buildStoryTitle(Story story, StoryNamingEvent event) {
        String title = event.getStoryTitleTemplate();
        logging.Logger.info("RP-Grouping", "Story for calendar event template " + title);

        if (title.contains("<location>")){
            String location = pickLocationName(story);
            if(IMPUtil.isNotEmpty(location)) {
                title = title.replace("<location>", location);
            } else {
                // Missing location in template
                title = null;
            }

        }
        return title;
    }

    public static CalendarEventsStoryNaming buildStoryCalendarTitleGenerator() {
        // If no events were ever set, the instance gets an empty list and titleForStory always
        // returns null.
        List<StoryNamingEvent> events = storyNamingEvents == null ? new ArrayList<StoryNamingEvent>() : storyNamingEvents;

        CalendarEventsStoryNaming storyNaming = new CalendarEventsStoryNaming(events);

        return storyNaming;
    }

    /**
     * A location counts only if it has a non-empty name and no recorded conflict.
     */
    private boolean hasValidLocation(StoryLocations.EstimatedLocation location) {
        return location != null && IMPUtil.isNotEmpty(location.getName()) && location.getConflict() == null;
    }

    /**
     * The event's LOCATION_ANY value matches even a missing estimated location. Any other value
     * needs an estimated location with exactly the same name, case included.
     */
    private boolean matchesLocation(StoryLocations.EstimatedLocation anEstimatedLocation, String storyNameEventLocation) {

        if ( isAnyLocation(storyNameEventLocation) )
            return true;

        return anEstimatedLocation != null && equalsLocation(storyNameEventLocation, anEstimatedLocation.getName());
    }

    private boolean isAnyLocation(String location) {
        return Objects.equals(StoryNamingEvent.LOCATION_ANY, location);
    }

    private boolean equalsLocation(String location1, String location2) {
        return location1 != null && location1.equals(location2);
    }
    /**
     * Picks the most specific level whose broader levels are all valid. A valid country, region
     * and city give the city. An invalid region gives the country even when the city is valid. An
     * invalid country gives null.
     */
    private String pickLocationName(Story story) {
        String locationName = null;

        StoryLocations.EstimatedLocation detailedLocation = story.getLocations().getCity();
        StoryLocations.EstimatedLocation region = story.getLocations().getRegion();
        StoryLocations.EstimatedLocation country = story.getLocations().getCountry();

        if(hasValidLocation(country)) {
            if (hasValidLocation(region)) {
                if (hasValidLocation(detailedLocation)) {
                    locationName = detailedLocation.getName();
                } else {
                    locationName = region.getName();
                }
            } else {
                locationName = country.getName();
            }
        }
        return locationName;
    }

    private boolean isWithinEventDates(Story story, StoryNamingEvent event) {
        Date startDate = story.getStartDate();
        Date endDate = story.getEndDate();

        // Both bounds are strict: an event spanning days 10 to 20 encloses a story of days 12 to
        // 15, but not a story starting at the event's exact start instant.
        return event.getStart().compareTo(startDate) < 0 && event.getEnd().compareTo(endDate) > 0;
    }

    private boolean matchesEventLocations(Story story, StoryNamingEvent event) {
        StoryLocations locations = story.getLocations();

        return matchesLocation(locations.getCountry(), event.getCountryName()) &&
                matchesLocation(locations.getRegion(), event.getRegionName()) &&
                matchesLocation(locations.getCity(), event.getCityName());

    }

    private boolean matchesEvent(Story story, StoryNamingEvent event) {
        return isWithinEventDates(story, event) && matchesEventLocations(story, event);
    }

    public static void setStoryNamingEvents(List<StoryNamingEvent> events) {
        // Null and invalid events are dropped with one error log each; a null entry also triggers
        // the separate check after the loop.
        storyNamingEvents = new ArrayList<>();
        for (StoryNamingEvent event: events) {
            if (event != null && event.isValid()) {
                storyNamingEvents.add(event);
            } else {
                logging.Logger.error("RP-Grouping", "Error setting story naming events: Event is null or invalid. Event: " + (event != null ? event.getStoryTitleTemplate() : "null"));
            }
        }
        if (events.contains(null)) {
            logging.Logger.error("RP-Grouping", "Error setting story naming events: Event cannot be null");
        }
    }

    public String titleForStory(Story story) {
        String title = null;
        try {
            StoryNamingEvent event = findMatchingEvent(story);
            if (event != null) {
                title = buildStoryTitle(story, event);
            }
        }catch (Exception e) {
            logging.Logger.error("RP-Grouping", "Error generating story title: " + e.getMessage());
        }
        return title;
    }
}
