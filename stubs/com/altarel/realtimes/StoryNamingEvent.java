/*
 * Stand-in for the RealTimes SDK's StoryNamingEvent (the SDK can't be had): a calendar event that
 * names the stories taken during it and at its place. The title template may hold <location>;
 * a place name LOCATION_ANY matches every place.
 */
package com.altarel.realtimes;

import java.util.Date;

public class StoryNamingEvent {

    public static final String LOCATION_ANY = "*";

    private final String storyTitleTemplate;
    private final Date start;
    private final Date end;
    private final String countryName;
    private final String regionName;
    private final String cityName;

    public StoryNamingEvent(String storyTitleTemplate, Date start, Date end, String countryName, String regionName,
                            String cityName) {
        this.storyTitleTemplate = storyTitleTemplate;
        this.start = start;
        this.end = end;
        this.countryName = countryName;
        this.regionName = regionName;
        this.cityName = cityName;
    }

    /**
     * A title template and a start before the end.
     */
    public boolean isValid() {
        return storyTitleTemplate != null && !storyTitleTemplate.isEmpty() && start != null && end != null
                && start.before(end);
    }

    public String getStoryTitleTemplate() {
        return storyTitleTemplate;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCityName() {
        return cityName;
    }
}
