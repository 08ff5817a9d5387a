/*
 * Groups media items, in provider order, into event stories and trip stories, returning them as a
 * list and passing each kept story to the builder's consumer when one is set. A home location
 * comes from the builder or is detected by clustering item locations into cells, and it decides
 * whether an item counts as far from home. A single pass keeps three pieces of state: the open
 * event group, the open trip group, and the events finished while a trip is open. Those held
 * events are released only when the trip closes and outgrows the last of them. The pass first sets
 * the shared StoryLocations.timeOffset, which isSameDay reads for every date comparison.
 */
package com.altarel.realtimes;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import logging.Logger;
import media.MediaItemIterator;

class RealtimesStoryCreator implements StoryCreator {

    /**
     * True only when the list is non-empty and the story has at least minItemsPerStory more items
     * than the list's last entry. For example, a trip of 20 against a last event of 8 with a
     * threshold of 7 gives a difference of 12, so the held events are released.
     */
    private static boolean isLargerThanLast(Story story, List<Story> stories, int minItemsPerStory) {
        if (stories.size() == 0) {
            return false;
        }

        Story lastStory = stories.get(stories.size() - 1);
        int difference = story.getCount() - lastStory.getCount();

        return difference >= minItemsPerStory;
    }

    /**
     * Story types used to tag groups: events near home, events away from home, and trips.
     */
    static final StoryType homeEventType = StoryType.HOME_EVENT;
    static final StoryType awayEventType = StoryType.AWAY_EVENT;
    static final StoryType tripEventType = StoryType.TRIP_EVENT;

    /**
     * With no consumer set, nothing is reported, but callers still add the story to their returned
     * list.
     */
    private static void notifyStoryCreated(StoryBuilder storyBuilder, Story itemGroup) {
        if (storyBuilder.getStoryConsumer() != null) {
            storyBuilder.getStoryConsumer().onStoryCreated(storyBuilder, itemGroup);
        }
    }

    /**
     * Reports the stories one by one, in list order.
     */
    private static void notifyStoriesCreated(StoryBuilder storyBuilder, List<Story> stories) {
        for(Story story : stories) {
            notifyStoryCreated(storyBuilder, story);
        }
    }

    /**
     * False when either location is missing or the item has no coordinates, so items without a
     * position never count as away. The distance limit of 60.0 is passed to isWithin in whatever
     * units it uses.
     */
    static boolean isFarFrom(Location itemLocation, Location homeLocation) {
        if (homeLocation == null || itemLocation == null || !itemLocation.hasCoordinates()) {
            return false;
        }

        // away from home means farther than 60 from the home location
        return !homeLocation.isWithin(itemLocation, 60.0);
    }

    /**
     * Applies the same test to the centre of the story's locations, so a story whose centre lacks
     * coordinates is treated as near home.
     */
    static boolean isStoryFarFrom(Story story, Location homeLocation) {
        Location location = story.getLocations().getCenter();
        if (location == null || homeLocation == null || !location.hasCoordinates()) {
            return false;
        }

        return !homeLocation.isWithin(location, 60.0);
    }

    /**
     * A null group never qualifies. For example, with a minimum of 3 and an away minimum of 7, a
     * 5-item story centred far from home is rejected, while the same story near home is kept.
     */
    private static boolean meetsEventThreshold(Story story, Location homeLocation, int minItemsPerStory, int minItemsPerNonHomeStory) {
        if (story == null) {
            return false;
        }

        // away events have a higher threshold
        boolean isFarFromHome = isStoryFarFrom(story, homeLocation);
        int threshold = isFarFromHome ? minItemsPerNonHomeStory : minItemsPerStory;

        return story.getCount() >= threshold;
    }

    /**
     * Two references to the same object, including both null, count as the same day. A single null
     * counts as a different day.
     */
    static boolean isSameDay(Date date1, Date date2) {
        if (date1 == date2) {
            return true;
        } else if (date1 == null || date2 == null) {
            return false;
        }

        long time1 = date1.getTime();
        long time2 = date2.getTime();

        // more than one day (in milliseconds) apart
        long duration = time1 > time2 ? time1 - time2 : time2 - time1;
        // Any pair more than 86,400,000 ms apart is rejected before day numbers are computed.
        if (duration > 86400000L) {
            return false;
        }

        // compare the day numbers after shifting by the time offset
        long sdays = (time1 + StoryLocations.timeOffset) / 86400000L;
        long edays = (time2 + StoryLocations.timeOffset)/ 86400000L;
        if (sdays == edays) {
            return true;
        }

        return false;
    }

    /**
     * Reads every item from the provider and buckets its location into cells. If the map ends up
     * with at least 10 entries, it takes the centre of the largest cell, labels it with the place
     * names of the member location nearest that centre, and stores it on the builder. Otherwise it
     * returns null and leaves the builder unchanged.
     */
    static Location findHomeLocation(StoryBuilder storyBuilder) {
        LocationCellMap locationMap = new LocationCellMap();

        LocationCell currentCell = null;
        MediaItemProvider mediaItemProvider = storyBuilder.getMediaItemProvider();

        // determine all locations among items, and organize locations by geocell. This allows us to determine the location with the most items per cell
        for(boolean moveStatus = mediaItemProvider.moveToFirst(); moveStatus; moveStatus = mediaItemProvider.moveToNext()) {
            MediaItem item = mediaItemProvider.getMediaItem();
            if (item == null) {
                continue;
            }

            // cluster items by location
            Location itemLocation = item.getLocation();
            if (itemLocation == null ) {
                continue;
            }
            // A location that belongs to the previous item's cell is added there without a map
            // lookup. Otherwise the map is searched: on a hit, the location goes into the cell
            // returned by nextCell(); on a miss, a new cell is created and registered.
            if (currentCell != null) {
                if (currentCell.belongsTo(itemLocation)) {
                    currentCell.add(itemLocation);
                } else {
                    LocationCell newCell = locationMap.findCell(itemLocation);
                    if (newCell != null) {
                        currentCell = newCell.nextCell();
                        currentCell.add(itemLocation);
                    } else {
                        currentCell = new LocationCell(itemLocation);
                        locationMap.addCell(currentCell);
                    }
                }
            } else {
                currentCell = locationMap.findCell(itemLocation);
                if (currentCell == null) {
                    currentCell = new LocationCell(itemLocation);
                    locationMap.addCell(currentCell);
                } else {
                    currentCell.add(itemLocation);
                }
            }
        }

        // in order to designate a home location, we need to have enough data to determine
        if (locationMap.size() < 10) {
            return null;
        }

        // find location in cell with greatest number of items
        LocationCell largestLocation = locationMap.largestCell();
        if (largestLocation == null) {
            return null;
        }

        // determine the actual center by which location is closest to all other locations
        Location homeLocation = largestLocation.getCenter();
        ArrayList<Location> locations = largestLocation.getLocations();
        if (locations != null) {
            Location minLocation = null;
            double minDistance = Double.MAX_VALUE;

            double lat = homeLocation.getLatitude();
            double lng = homeLocation.getLongitude();

            for (Location location : locations) {
                double rLat = location.getLatitude();
                double rLng = location.getLongitude();
                // Distance is the Euclidean combination of the latitude and longitude distances
                // from the Location helpers. The strict comparison keeps the first location when
                // two are tied.
                double dLat = Location.latitudeDistance(rLat, lat);
                double dLng = Location.longitudeDistance(rLng, lng, rLat, lat);
                double distance = Math.sqrt(dLat*dLat + dLng*dLng);

                if (minDistance > distance) {
                    minDistance = distance;
                    minLocation = location;
                }
            }

            // Only the city, country, place name and region are copied onto the centre; its
            // latitude and longitude stay unchanged.
            if (minLocation != null) {
                homeLocation.setCity(minLocation.getCity());
                homeLocation.setCountry(minLocation.getCountry());
                homeLocation.setPlacename(minLocation.getPlacename());
                homeLocation.setRegion(minLocation.getRegion());
            }
        }

        // remember the detected home location
        storyBuilder.setHomeLocation(homeLocation);

        return homeLocation;
    }

    @Override
    public List<Story> createStories(StoryBuilder storyBuilder) {
        // itemGroups is the returned result. potentialEvents holds finalized events that ended
        // while a trip was open; they join the result only if that trip is kept and is large
        // enough.
        List<Story> itemGroups = new ArrayList<>();
        List<Story> potentialEvents = new ArrayList<>();
        int minItemsPerStoryVal = storyBuilder.getMinMediaItemsPerStory();
        int maxItemsPerStoryVal = storyBuilder.getMaxMediaItemsPerStory();
        // For example, with a minimum of 3 and a maximum of 50, away events need at least 7 items
        // and are capped at (int)(50 * 0.6) = 30. With a maximum of 5, the away cap is 3, which is
        // not above 3, so away events are disallowed.
        int minItemsPerAwayFromHomeStory = minItemsPerStoryVal * 2 + 1;
        int maxItemsPerAwayFromHomeStory = (int) (maxItemsPerStoryVal * 0.6F);
        boolean awayEventsAllowed = maxItemsPerAwayFromHomeStory > minItemsPerStoryVal;
        Logger.e("RTSDK-StoryCreation", "Starting REALTIMES GROUPING! Version: 4.3.3 Important thresholds - minItemsInTripOrHomeEvent: " + minItemsPerStoryVal + " minItemsInAwayFromHomeEvent: "
        +  minItemsPerAwayFromHomeStory + " maxItemsInTripOrHomeEvent: " + maxItemsPerStoryVal);

        Location homeLocation = null;
        Story currentItemGroup = null, currentTripGroup = null;

        // Sets the shared day offset before any isSameDay call in this pass.
        StoryLocations.timeOffset = StoryLocations.timeOffsets.get(15);

        // detect home location
        if (storyBuilder.doesUseHomeLocation()) {
            homeLocation = storyBuilder.getHomeLocation();
        } else {
            homeLocation = findHomeLocation(storyBuilder);
        }

        if (homeLocation != null) {
            Logger.e("RTSDK-StoryCreation", homeLocation.toString());
        }

        Context context = storyBuilder.getContext();
        // The grouping pass walks the same provider through a MediaItemIterator, which is also
        // handed to the InfoListener checks.
        MediaItemIterator itemIterator = new MediaItemIterator(storyBuilder.getMediaItemProvider());
        boolean moveStatus;
        // loop through all photos and group them
        for(moveStatus = itemIterator.moveToFirst(); moveStatus; moveStatus = itemIterator.moveToNext()) {
            MediaItem item = itemIterator.getMediaItem();
            if (item == null) {
                continue;
            }

            boolean belongsToGroup = false;

            Date creationDate = item.getCreationDate();

            // Items without a creation date join no group and do not close any group.
            if(creationDate == null) {
                Logger.warn("RTSDK-StoryCreation","Ignoring the MediaItem , since there was no creation date specified ");
                continue;
            }

            MediaItem currentItem;
            Date currentDate;
            // Computed once per item. It is always false when no home location is known.
            boolean itemFarFromHome = isFarFrom(item.getLocation(), homeLocation);

            // set by the event clump check when the item is part of an event clump
            boolean[] eventClumped = new boolean[1];

            // attempt to add the media item to the group, or create a new group with this item
            if (currentItemGroup != null) {
                // check current group to see if they are similar/near one-another
                currentItem = currentItemGroup.getLastItem();

                currentDate = null;
                if (currentItem != null) {
                    currentDate = currentItem.getCreationDate();
                }

                // Items that canGroup accepts join within 48 hours when home is unknown or the
                // item is far away, and only on the same day when near home. Otherwise a detected
                // clump joins only on the same day. A group with no last item has a null date,
                // which isSameDay treats as a different day.
                if (InfoListener.canGroup(currentItemGroup, item)) {
                    int hoursBetween = new AlertPresenter(currentDate, creationDate).getHoursBetween();
                    if (homeLocation == null || itemFarFromHome) {
                        belongsToGroup = hoursBetween <= 48;
                    } else {
                        belongsToGroup = isSameDay(creationDate, currentDate);
                    }
                } else if (InfoListener.checkEventClump(currentItemGroup, itemIterator, eventClumped)) {
                    belongsToGroup = isSameDay(creationDate, currentDate);
                }

                // Clumped items join the group's items but are not added to its locations.
                if (belongsToGroup) {
                    currentItemGroup.addMediaItem(item);
                    if(!eventClumped[0]) {
                        currentItemGroup.addItemToLocation(item);
                    }
                }
            }

            // conclude the current group when the item doesn't belong to it or the group has reached its max size
            int maxItemsCheck = currentItemGroup != null && currentItemGroup.getStoryType() == awayEventType ? maxItemsPerAwayFromHomeStory : maxItemsPerStoryVal;
            boolean shouldAddEvent = !belongsToGroup || currentItemGroup != null && currentItemGroup.getCount() >= maxItemsCheck;

            if (shouldAddEvent) {
                if (currentItemGroup != null) {
                    Logger.e("RTSDK-StoryCreation", "Group item is false, Cluster size is: " + currentItemGroup.getCount());
                }
                // A closing group that meets its threshold is finalized. It is held back while a
                // trip is open and kept directly otherwise.
                if (meetsEventThreshold(currentItemGroup, homeLocation, minItemsPerStoryVal, minItemsPerAwayFromHomeStory)) {
                    Logger.e("RTSDK-StoryCreation", "Should add event is true");
                    Story eventGroup = StoryLocations.finalizeStory(currentItemGroup, homeLocation, context, storyBuilder);
                    if (currentTripGroup != null) {
                        Logger.e("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
                        potentialEvents.add(eventGroup);
                    } else {
                        itemGroups.add(eventGroup);
                        Logger.e("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                        notifyStoryCreated(storyBuilder, eventGroup);
                    }
                }

                // in the event that the current item that was added was the 1st in the next group
                // then we need to replace the current group with a new one containing this item
                StoryType type = homeEventType;
                // The new group is an away event if the item is far from home, or if it has no
                // location and isNearHome reports it is not near home.
                if (itemFarFromHome || item.getLocation() == null && !InfoListener.isNearHome(itemIterator, homeLocation)) {
                    type = awayEventType;
                }
                // When away events are disallowed, a far item does not replace the current group.
                if (!itemFarFromHome || awayEventsAllowed) {
                    currentItemGroup = StoryLocations.createStory(item, type);
                }
            }

            // end an overlong trip once a new event has just started
            if (currentTripGroup != null && currentTripGroup.getCount() > maxItemsPerStoryVal && currentItemGroup!=null && currentItemGroup.getCount() <= 1) {
                Logger.e("RTSDK-StoryCreation", "Ending current trip because of max items!");
                if (currentTripGroup.getCount() >= minItemsPerStoryVal) {
                    Logger.e("RTSDK-StoryCreation", "Added trip: " + currentTripGroup.getTitle());
                    itemGroups.add(StoryLocations.finalizeStory(currentTripGroup, homeLocation, context, storyBuilder)) ;
                    notifyStoryCreated(storyBuilder, currentTripGroup);
                }

                if (isLargerThanLast(currentTripGroup, potentialEvents, minItemsPerAwayFromHomeStory)) {
                    Logger.e("RTSDK-StoryCreation", "Adding " + potentialEvents.size() +" events during trip");
                    notifyStoriesCreated(storyBuilder, potentialEvents);
                    itemGroups.addAll(potentialEvents);
                }
                potentialEvents.clear();
                currentTripGroup = null;
            }

            // in this case, we do not have a current vacation group, so lets see if we should make one
            if (currentTripGroup == null) {
                if (itemFarFromHome && !eventClumped[0]) {
                    currentTripGroup = (currentItemGroup != null && currentItemGroup.getCount() > 0) ?
                            StoryLocations.copyStory(currentItemGroup, tripEventType) : StoryLocations.createStory(item, tripEventType);
                }
            } else { // this means we have an active vacation group

                currentItem = currentTripGroup.getLastItem();
                currentDate = null;
                if (currentItem != null) {
                    currentDate = currentItem.getCreationDate();
                }

                // The gap is measured from the trip's last item, not from the current event.
                int hoursBetween = new AlertPresenter(currentDate, creationDate).getHoursBetween();

                // standalone items continue the trip only when clumped or far from home,
                // other items only within 96 hours
                boolean tripContinues = (eventClumped[0] || itemFarFromHome || !item.isStandalone())
                        && (item.isStandalone() || hoursBetween <= 96);

                if (tripContinues) {

                    // check to see if the location of the item is within the same radius as the trip origin!
                    Story trip = currentTripGroup;
                    Location tripCenter = trip.getLocations().getCenter();
                    Location itemLocation = item.getLocation();
                    boolean swallowStandalone;

                    // A continuing item more than 96 hours after the trip, not clumped, and
                    // without a location inside 60.0 of the trip centre is left out, and the trip
                    // then ends.
                    if (hoursBetween > 96 && !eventClumped[0] && (itemLocation == null || !itemLocation.isWithin(tripCenter, 60.0))) {
                        swallowStandalone = false;
                    } else {
                        currentTripGroup.addMediaItem(item);
                        currentTripGroup.addItemToLocation(item);
                        swallowStandalone = true; // we've added the item
                    }

                    // When the trip ends this way it is kept only if it meets the minimum. A
                    // straddling event of more than one item is first removed from it and then
                    // seeds the next trip. Otherwise the next trip starts from this item.
                    if (!swallowStandalone || currentTripGroup.getCount() >= maxItemsPerStoryVal) {
                        Logger.e("RTSDK-StoryCreation", "Ending trip, size is: " + currentTripGroup.getCount());
                        boolean removedEvent = false;
                        if (currentTripGroup.getCount() >= minItemsPerStoryVal) {
                            if (currentItemGroup != null && currentItemGroup.getCount() > 1){
                                Logger.e("RTSDK-StoryCreation", "Current event straddles end of trip, removing " + currentItemGroup.getCount() + " items from trip!");

                                // remove event items from trip if trip is straddled
                                for (MediaItem mediaItem : currentItemGroup.getItems()) {
                                    currentTripGroup.removeMediaItem(mediaItem);
                                }
                                removedEvent = true;
                            }
                            Logger.e("RTSDK-StoryCreation", "Adding trip with " + currentTripGroup.getCount() + " items");
                            itemGroups.add(StoryLocations.finalizeStory(currentTripGroup, homeLocation, context, storyBuilder));
                            notifyStoryCreated(storyBuilder, currentTripGroup);

                            if (isLargerThanLast(currentTripGroup, potentialEvents, minItemsPerAwayFromHomeStory)) {
                                Logger.e("RTSDK-StoryCreation", "Adding " + potentialEvents.size() + " events during trip");
                                notifyStoriesCreated(storyBuilder, potentialEvents);
                                itemGroups.addAll(potentialEvents);
                            }
                            potentialEvents.clear();
                        }

                        // start the next trip from the straddling event or from this item
                        if (removedEvent) {
                            currentTripGroup = StoryLocations.copyStory(currentItemGroup, tripEventType);
                        } else {
                            currentTripGroup = StoryLocations.createStory(item, tripEventType);
                        }
                    }
                } else {
                    // big difference between vacation day and now so lets add it
                    Logger.e("RTSDK-StoryCreation", "Ending trip, size is: " + currentTripGroup.getCount());
                    if (currentTripGroup.getCount() >= minItemsPerStoryVal ) {
                        if (currentItemGroup != null && currentItemGroup.getCount() > 1){
                            Logger.e("RTSDK-StoryCreation", "Current event straddles end of trip, removing " + currentItemGroup.getCount() + " items from trip!");

                            // remove event items from trip if trip is straddled
                            for (MediaItem mediaItem : currentItemGroup.getItems()) {
                                currentTripGroup.removeMediaItem(mediaItem);
                            }
                        }
                        Logger.e("RTSDK-StoryCreation", "Adding trip with " + currentTripGroup.getCount() + " items");
                        itemGroups.add(StoryLocations.finalizeStory(currentTripGroup, homeLocation, context, storyBuilder));
                        notifyStoryCreated(storyBuilder, currentTripGroup);

                        if (isLargerThanLast(currentTripGroup, potentialEvents, minItemsPerAwayFromHomeStory)) {
                            Logger.e("RTSDK-StoryCreation", "Adding " + potentialEvents.size() + " events during trip");
                            notifyStoriesCreated(storyBuilder, potentialEvents);
                            itemGroups.addAll(potentialEvents);
                        }
                    }

                    potentialEvents.clear();
                    currentTripGroup = null;
                }
            }
        }

        // add last group if it meets criteria
        if (meetsEventThreshold(currentItemGroup, homeLocation, minItemsPerStoryVal, minItemsPerAwayFromHomeStory)) {
            currentItemGroup = StoryLocations.finalizeStory(currentItemGroup, homeLocation, context, storyBuilder);

            if (currentTripGroup != null) {
                Logger.e("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
                potentialEvents.add(currentItemGroup);
            } else {
                Logger.e("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                itemGroups.add(currentItemGroup);
                notifyStoryCreated(storyBuilder, currentItemGroup);
            }
        }

        // add last active vacation
        if (currentTripGroup != null && currentTripGroup.getCount() >= minItemsPerStoryVal) {
            Logger.e("RTSDK-StoryCreation", "Ending trip, size is: " + currentTripGroup.getCount());
            Logger.e("RTSDK-StoryCreation", "Adding trip with " + currentTripGroup.getCount() + " items");
            itemGroups.add(StoryLocations.finalizeStory(currentTripGroup, homeLocation, context, storyBuilder));
            notifyStoryCreated(storyBuilder, currentTripGroup);

            if (isLargerThanLast(currentTripGroup, potentialEvents, minItemsPerAwayFromHomeStory)) {
                Logger.e("RTSDK-StoryCreation", "Adding " + potentialEvents.size() + " events during trip");
                notifyStoriesCreated(storyBuilder, potentialEvents);
                itemGroups.addAll(potentialEvents);
            }
            potentialEvents.clear();
        }

        return itemGroups;
    }

}
