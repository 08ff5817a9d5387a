/*
 * Groups a list of media items into sections by location name, one section per run of adjacent
 * items whose location strings collate equal, each with a subtitle giving the date span of that
 * run. generateSections walks the list once. It closes the open section whenever the location
 * changes and once more after the loop, then passes the list to sortSections and moves an untitled
 * first section to the end under a localized label. The collator and the two calendars are fields
 * reused on every call, so all calls on one instance share them.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.res.StringResIds;

public final class DateSectionsGenerator extends SectionsGenerator {
    private final Context context;

    private final Locale locale;
    private final SimpleDateFormat dateFormat;
    /**
     * Scratch calendars that every formatDateRange call overwrites; their contents mean nothing
     * between calls.
     */
    private final Calendar startCalendar;
    private final Calendar endCalendar;

    private final Collator collator;

    public DateSectionsGenerator(Context context) {
        this.context = context.getApplicationContext();

        locale = Locale.getDefault();
        dateFormat = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        collator = Collator.getInstance();
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        // TERTIARY strength keeps case and accent differences, so adjacent items located in
        // "Paris" and "paris" start separate sections.
        collator.setStrength(Collator.TERTIARY);
    }

    private String locationOf(MediaItem mediaItem) {
        String locationName = mediaItem.getLocationName();

        if (locationName == null)
            locationName = "";

        return locationName;
    }

    /**
     * Returns only the first character of the string, upper-cased with the generator's locale, for
     * use as the index letter: "rome" gives "R", and null or "" gives "".
     */
    private String capitalizeFirst(String string) {
        String result;

        if (string == null || string.length() < 1)
            result = "";
        else
            result = string.substring(0, 1).toUpperCase(locale);

        return result;
    }

    /**
     * Returns "" when either date is null. When both fall on the same calendar day (same year and
     * day of year) it prints one date, otherwise "start - end".
     */
    private String formatDateRange(Date startDate, Date endDate) {
        String result;

        if (startDate == null || endDate == null) {
            result = "";
        } else {
            boolean sameDay;

            startCalendar.setTime(startDate);
            endCalendar.setTime(endDate);

            sameDay = startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR) &&
                      startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR);

            if (sameDay) {
                result = dateFormat.format(endDate);
            } else {
                result = dateFormat.format(startDate) + " - " + dateFormat.format(endDate);
            }
        }

        return result;
    }

    /**
     * Reference equality first covers two nulls or the same object; one null against a non-null
     * string is never equal.
     */
    private boolean isSameCollated(String string1, String string2) {
        boolean result;

        if (string1 == string2)
            result = true;
        else if (string1 == null || string2 == null)
            result = false;
        else
            result = collator.compare(string1, string2) == 0;

        return result;
    }

    @Override
    List<Section> generateSections(List<MediaEntity> mediaItemList) {
        int itemIndex = 0;
        int sectionItemCount = 0;
        Date firstDate = null;
        Date lastDate = null;
        Section section = null;
        String previousLocation = null;
        List<Section> sectionList = new ArrayList<Section>();

        for (MediaEntity mediaEntity : mediaItemList) {
            MediaItem mediaItem = (MediaItem)mediaEntity;
            String location = locationOf(mediaItem);

            // previousLocation starts null and locationOf never returns null, so the first item
            // always opens a section.
            if (!isSameCollated(location, previousLocation)) {
                // Closes the previous section with its count and date span before the counters are
                // reset below.
                if (section != null) {
                    section.setItemCount(sectionItemCount);
                    section.setSubtitle(formatDateRange(firstDate, lastDate));
                }

                section = new Section(itemIndex, location, location);
                section.setKey(location);
                section.setIndexTitle(capitalizeFirst(location));

                sectionList.add(section);
                previousLocation = location;
                firstDate = null;
                lastDate = null;
                sectionItemCount = 0;
            }

            // Items with no effective date still count toward the section but leave the span
            // unchanged; if no item has a date, the subtitle is "".
            Date date = mediaItem.getEffectiveDate();

            // Dates of days 5, 2 and 9 give firstDate day 2 and lastDate day 9, whatever order the
            // items come in.
            if (date != null) {
                if (firstDate == null || date.before(firstDate))
                    firstDate = date;

                if (lastDate == null || date.after(lastDate))
                    lastDate = date;
            }

            // itemIndex counts across the whole list, so each new section records the position of
            // its first item in mediaItemList.
            itemIndex++;
            sectionItemCount++;
        }

        // The last run has no following location change, so it is closed here; an empty input
        // leaves section null and returns an empty list.
        if (section != null) {
            section.setItemCount(sectionItemCount);
            section.setSubtitle(formatDateRange(firstDate, lastDate));
        }

        sortSections(sectionList);

        // make No Location section have last position
        if (!sectionList.isEmpty()) {
            section = sectionList.get(0);

            // Only index 0 is checked. An empty title there comes from items with no location
            // name, and that section is relabeled and moved to the end.
            if (section.getTitle().isEmpty()) {
                section.setTitle(context.getString(StringResIds.noLocation));
                section.setIndexTitle("\u2423");                                     // Unicode Open Box character
                section.setDisplayName(section.getTitle());

                sectionList.add(sectionList.remove(0));
            }
        }

        return sectionList;
    }
}
