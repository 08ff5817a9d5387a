package app.media4;

import com.altarel.IMP.medialibrary.LibraryObject;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.Date;
import java.util.List;

public class LocationGrouper {

    // two media items are considered at the same location,
    // if they are less than X kilometers away
    private static final double LOCATION_EPSILON_KM = 2.5;

    // distance from the group up to which an item still belongs to it
    private static final double TRAVEL_THRESHOLD_KM = 22.5;

    // if two media items are taken with less than 1 hour apart, then we should
    // not group them into different groups
    private static final double TRAVEL_TIME_THRESHOLD_MS = 60 * 60 * 1000;

    // speed in km/h above which the travel away from the group is ignored
    private static final double TRAVEL_MAX_SPEED_KMH = 900;

    static boolean sameLocation(MediaItemGroup group, MediaItem mediaItem) {
        boolean sameLocation = false;

        // The coordinate check needs coordinates on both sides; a match means within 2.5 km.
        if (group.hasGeoLocation() && mediaItem.hasGeoLocation()) {
            sameLocation = group.getLocations().isWithin(mediaItem, LOCATION_EPSILON_KM);
        }

        // The place name is tried whenever the coordinate check does not match; a null name counts
        // as different.
        if (!sameLocation) {
            String name = mediaItem.getLocationName();
            if (name != null) {
                sameLocation = group.getLocations().containsPlaceName(name);
            }
        }
        return sameLocation;
    }

    // decide whether the item at the given index belongs to the group; an item away from
    // the group still belongs to it if one of the next two items is back at the group's
    // location, in which case detour[0] is set
    static boolean belongsToGroup(MediaItemGroup group, List<? extends LibraryObject> items, int index,
                                  boolean[] detour) {
        MediaItem mediaItem = (MediaItem) items.get(index);
        if (sameLocation(group, mediaItem)) {
            return true;
        }
        MediaItem returningItem = null;
        MediaItem nextItem = index + 1 < items.size() ? (MediaItem) items.get(index + 1) : null;
        MediaItem afterNextItem = index + 2 < items.size() ? (MediaItem) items.get(index + 2) : null;
        // && binds tighter than ||. The branch is taken when both have place names, or both have
        // coordinates more than 22.5 km apart. !(<=) also counts a NaN distance as far.
        if (group.hasLocationPlaceNames() && mediaItem.getLocationName() != null
                || group.hasGeoLocation() && mediaItem.hasGeoLocation()
                && !(distanceKm(group, mediaItem) <= TRAVEL_THRESHOLD_KM)) {
            // At most two items ahead are checked, nearest first.
            if (nextItem != null && sameLocation(group, nextItem)) {
                returningItem = nextItem;
            } else if (afterNextItem != null && sameLocation(group, afterNextItem)) {
                returningItem = afterNextItem;
            }
            // A return within an hour of the group's last item counts as a detour. So does any
            // return when reaching the away item would need over 900 km/h.
            if (returningItem != null && (timeGapMs(group, returningItem) <= TRAVEL_TIME_THRESHOLD_MS
                    || speedKmh(group, mediaItem) > TRAVEL_MAX_SPEED_KMH)) {
                // detour is only ever set to true here; the caller has to reset it.
                detour[0] = true;
                return true;
            }
            return false;
        }
        // Items within 22.5 km, or without comparable location data, stay in the group.
        return true;
    }

    // calculate the distance in kilometers between 2 media items
    private static double distanceKm(MediaItemGroup group,
                                     MediaItem item) {
        return group.getLocations().distanceTo(item.getLocation());
    }

    // the time duration between the item taken
    // and the last item in the group
    private static long timeGapMs(MediaItemGroup group,
                                  MediaItem item) {
        Date itemDate = item.getEffectiveDate();
        Date lastItemDate = group.getLastItem().getEffectiveDate();
        // The absolute difference makes the order of the two dates irrelevant.
        return Math.abs(lastItemDate.getTime() - itemDate.getTime());
    }

    // calculate the speed that the travel of 2 items would take place
    private static double speedKmh(MediaItemGroup group,
                                   MediaItem item) {
        // Milliseconds to hours; e.g. 45 km in 1800000 ms is 0.5 h, giving 90 km/h. A zero gap
        // with a positive distance gives an infinite speed.
        double gap = timeGapMs(group, item) / (3600.0 * 1000.0);
        double distance = distanceKm(group, item);
        return distance / gap;
    }

}
