package app.media4;

import android.content.Context;

import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.res.StringResIds;

/**
 * Helper class to generate descriptive names for locations / events
 */
public class LocationNamer
{
    /**
     * Read once at class load. Calendar.ZONE_OFFSET excludes any daylight-saving offset, and a
     * later change of time zone is not seen.
     */
    private static long timeZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
    /**
     * Medium date style in the default locale, fixed at class load.
     */
    private static final SimpleDateFormat dateFormat =
            (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());


    /**
     * Main method - build a location name for a media item group (event)
     *
     * @param groupData     media item group to build the name for
     * @param location      location of the event, compared against the trip names
     * @param context       context used to load the format strings
     * @return the location name, or null if none could be built
     */
    public static String buildLocationName(MediaItemGroup groupData, Location location, Context context)
    {
        String locationStr = null;
        // Bit 0x800 of the group flags selects the ordered naming rules below.
        boolean isConstrained = (groupData.getFlags() & 0x800) != 0;
        Locations locations = groupData.getLocations();

        String localLocation1 = locations.getPlaceNames().getFirst();
        String localLocation2 = locations.getPlaceNames().getSecond();
        String homeLocation1, homeLocation2;
        String midTripLocation1, midTripLocation2;
        String tripLocation1, tripLocation2;

        // without the constraint flag the local names are joined as they are
        if (!isConstrained) {
            // Without the flag, the raw names are joined as "second - first" with no format
            // resource. The result is null when the first local name is missing.
            if (localLocation1 != null) {
                if (localLocation2 != null) {
                    locationStr = localLocation2 + " - " + localLocation1;
                } else {
                    locationStr = localLocation1;
                }
            }

            return locationStr;
        }

        homeLocation1 = locations.getRegions().getFirst();
        homeLocation2 = locations.getRegions().getSecond();
        midTripLocation1 = locations.getCities().getFirst();
        midTripLocation2 = locations.getCities().getSecond();
        tripLocation1 = locations.getCountries().getFirst();
        tripLocation2 = locations.getCountries().getSecond();

        // no second local name
        if (localLocation2 == null) {
            // The branches are tried in order and the first match wins. The home, mid-trip and
            // trip rules are only reached when a second local name exists.
            locationStr = (localLocation1 != null) ? formatLocation(localLocation1, context) : null;
        }
        // only the first home name is known
        else if ((homeLocation1 != null) && (homeLocation2 == null) && (midTripLocation2 == null)) {
            locationStr = formatLocation(homeLocation1, context);
        }
        // only the first mid-trip name is known
        else if ((midTripLocation1 != null) && (midTripLocation2 == null)) {
            // check if the current event's location is different than the trip name
            String eventLocation = location.getMidTripName();
            // trip title is different than the event location
            if ((eventLocation != null) && !eventLocation.equals(midTripLocation1)) {
                // generate trip name
                locationStr = formatLocation(midTripLocation1, context);
            } else {
                // just use home names if available
                if (homeLocation2 != null) {
                    // formatPair returns null when homeLocation1 is missing, which leaves the
                    // local-name fallback below.
                    locationStr = formatPair(homeLocation2, homeLocation1, context);
                }
            }
        }
        // only the first trip name is known
        else if ((tripLocation1 != null) && (tripLocation2 == null)) {
            // check if the current event's location is different than the trip name
            String eventLocation = location.getTripName();
            // trip title is different than the event location
            if ((eventLocation != null) && !eventLocation.equals(tripLocation1)) {
                // generate trip name
                locationStr = formatLocation(tripLocation1, context);
            } else {
                // just use mid trip names if available
                if (midTripLocation2 != null) {
                    locationStr = formatPair(midTripLocation2, midTripLocation1, context);
                }
            }
        }
        // both trip names are known
        else if (tripLocation2 != null) {
            String eventLocation = location.getTripName();
            // event location matches the second trip name
            if ((eventLocation != null) && eventLocation.equals(tripLocation2)) {
                // A null lookup result leaves locationStr null, so the fallback below applies.
                String localEventLocation = locations.getTopNameIn(eventLocation, false);

                if (localEventLocation != null) {
                    locationStr = formatPair(localEventLocation, tripLocation1, context);
                }
            }
            // event location matches the first trip name
            else if ((eventLocation != null) && eventLocation.equals(tripLocation1)) {
                String parentTripLocation = locations.getTopNameIn(eventLocation, true);

                if (parentTripLocation != null) {
                    locationStr = formatPair(tripLocation2, parentTripLocation, context);
                }
            }
            // event location is different - trip names are used
            else {
                locationStr = formatPair(tripLocation2, tripLocation1, context);
            }
        }

        // nothing matched, so fall back to the local names
        if (locationStr == null) {
            if ((localLocation1 != null) && (localLocation2 != null)) {
                locationStr = formatPair(localLocation2, localLocation1, context);
            } else if (localLocation1 != null) {
                locationStr = formatLocation(localLocation1, context);
            }
        }

        return locationStr;
    }


    /**
     * Build a descriptive date label for the current event.
     *
     * @param groupData     media group to generate name for
     * @param isAggregate   the event is covering multiple media groups
     * @param isLocal       event dates in local or UTC time
     * @param context       context used to load the format strings
     * @return the date label, or null if a date is missing and the event is not an aggregate
     */
    public static String buildDateLabel(MediaItemGroup groupData, boolean isAggregate, boolean isLocal, Context context)
    {
        // Returns null when either date is missing, unless the label is an aggregate; in that case
        // the pattern is still applied.
        Date dat1 = groupData.getStartDate(isLocal);
        Date dat2 = groupData.getEndDate(isLocal);
        String locationStr = null;

        if ((dat1 != null) && (dat2 != null)) {
            Date startDate = null;
            Date endDate = null;

            // Reversed dates are swapped, so the label always reads earliest to latest.
            if (dat2.before(dat1)) {
                startDate = dat2;
                endDate = dat1;
            } else {
                startDate = dat1;
                endDate = dat2;
            }

            Calendar endDateCal = Calendar.getInstance();
            Calendar startDateCal = Calendar.getInstance();

            endDateCal.setTime(endDate);
            startDateCal.setTime(startDate);

            // Same year and day of year in the default time zone means a single date is shown.
            boolean sameDate =
                    (endDateCal.get(Calendar.YEAR) == startDateCal.get(Calendar.YEAR)) &&
                    (endDateCal.get(Calendar.DAY_OF_YEAR) == startDateCal.get(Calendar.DAY_OF_YEAR));

            if (!sameDate) {
                locationStr = dateFormat.format(startDate) + " - " + dateFormat.format(endDate);
            } else {
                locationStr = dateFormat.format(endDate);
            }
        }

        // aggregates are wrapped in the date range format
        if (isAggregate) {
            locationStr = formatWithPattern(locationStr, context);
        }

        return locationStr;
    }


    private static String formatResource(String s, int resId, Context context)
    {
        return String.format(context.getResources().getString(resId), s);
    }


    private static String formatWithPattern(String s, Context context)
    {
        return formatResource(s, StringResIds.dateRangeFormat, context);
    }


    private static String formatPair(String s1, String s2, Context context)
    {
        // Both strings must be non-null, otherwise the result is null. s1 fills the first slot of
        // the pair format.
        int rc = (s1 != null ? 1 : 0) & (s2 != null ? 1 : 0);

        return (rc != 0) ? context.getResources().getString(StringResIds.locationPairFormat, s1, s2) : null;
    }


    /**
     * The same reference, including two nulls, gives true, and one null gives false. Dates more
     * than 24 hours apart are never the same day.
     */
    public static boolean isSameDay(Date dat1, Date dat2)
    {
        if (dat1 == dat2) {
            return true;
        }

        if ((dat1 == null) || (dat2 == null)) {
            return false;
        }

        long time1 = dat1.getTime();
        long time2 = dat2.getTime();
        long dateDiff = (time1 > time2) ? (time1 - time2) : (time2 - time1);

        if (dateDiff > 24 * 3600 * 1000) {
            return false;
        }

        // 0x5265c00 equals 24 * 3600 * 1000, the same value as above. Dates that are 2 hours apart
        // at 23:00 and 01:00 local time give different day numbers.
        long dayNum1 = (time1 + timeZoneOffset) / 0x5265c00;
        long dayNum2 = (time2 + timeZoneOffset) / 0x5265c00;

        return dayNum1 == dayNum2;
    }


    /**
     * Returns null for a null name.
     */
    private static String formatLocation(String localLocation, Context context)
    {
        return localLocation != null ? context.getResources().getString(StringResIds.locationFormat, localLocation) : null;
    }
}
