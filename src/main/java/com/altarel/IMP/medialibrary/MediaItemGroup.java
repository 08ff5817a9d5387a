/*
 * Keeps a group's items in an ordered list and its locations in a Locations; both start empty
 * whichever constructor runs. Each item added through addMediaItem rewrites the stored item count,
 * which records a change in the entity. Locations fill only through addItemToLocation, which is
 * separate from addMediaItem, so code that wants both must call both, as ElementalEventItemGroup's
 * constructor does. Start and end dates are not stored: each call scans the items' effective
 * dates. Type, subtype and artwork live in the inherited property map like any other value.
 */
package com.altarel.IMP.medialibrary;

import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A group of media items of the library (album, event, story, collage). The items are kept in
 * the order they were added; the group's locations are those of the items added to them.
 */
public class MediaItemGroup extends MediaEntity {

    /**
     * Each of these properties has mask 1. A difference in any of them shows in
     * contentValuesEquals only as bit 1, the same bit the global persistent id sets.
     */
    public static final MediaProperty PROPERTY_GROUP_TYPE = new MediaProperty("GROUPTYPE", 1L);
    public static final MediaProperty PROPERTY_GROUP_SUBTYPE = new MediaProperty("GROUPSUBTYPE", 1L);
    public static final MediaProperty PROPERTY_ITEM_COUNT = new MediaProperty("ITEMCOUNT", 1L);
    public static final MediaProperty PROPERTY_ARTWORK_URL = new MediaProperty("GROUPARTWORKURL", 1L);
    public static final MediaProperty PROPERTY_START_DATE = new MediaProperty("STARTDATE", 1L);
    public static final MediaProperty PROPERTY_EDITABLE = new MediaProperty("EDITABLE", 1L);
    public static final MediaProperty PROPERTY_ORDERED = new MediaProperty("ORDERED", 1L);
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_ID = new MediaProperty("PARENTGROUPPERSISTENTID", 1L);
    /** Query keys only, answered through the library's join tables. */
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_IDS = new MediaProperty("PARENTGROUPPERSIDS", 1L);
    public static final MediaProperty PROPERTY_SHARED_FROM_IDS = new MediaProperty("GROUPSHAREDFROMIDS", 1L);
    public static final MediaProperty PROPERTY_SHARED_TO_IDS = new MediaProperty("GROUPSHAREDTOIDS", 1L);

    private final List<MediaItem> items = new ArrayList<>();
    private final Locations locations = new Locations();

    public MediaItemGroup() {
    }

    public MediaItemGroup(List<MediaItem> items, PropertyMap properties, boolean valid) {
        // Passes a PropertyMap built from properties, or an empty one when properties is null,
        // with objectID 0.
        super(properties != null ? new PropertyMap(properties) : new PropertyMap(), valid);
        if (items != null) {
            // Adding the items one at a time leaves ITEM_COUNT equal to the list size. Their
            // locations are not added here.
            for (MediaItem item : items) {
                addMediaItem(item);
            }
        }
    }

    public MediaItemGroup(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(objectID, valid, valueMap, changedKeys);
    }

    public void addMediaItem(MediaItem item) {
        items.add(item);
        // The count always follows the list. A group read with ITEM_COUNT 3 but an empty list
        // stores 1 after its first add. A change is recorded only when the new size differs from
        // the stored value.
        setValueForIntProperty(PROPERTY_ITEM_COUNT, items.size());
    }

    /** Adds the item's location to the group's locations. */
    public void addItemToLocation(MediaItem item) {
        locations.add(item.getLocation());
    }

    public List<MediaItem> getItems() {
        // This is the live list. Adding to it directly skips the ITEM_COUNT update.
        return items;
    }

    public MediaItem getLastItem() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public int getSize() {
        return items.size();
    }

    public PropertyMap getAllProperties() {
        return new PropertyMap(getValues());
    }

    public Locations getLocations() {
        return locations;
    }

    public boolean hasGeoLocation() {
        return locations.hasCoordinates();
    }

    public boolean hasLocationPlaceNames() {
        return locations.hasPlaceNames();
    }

    public int getGroupType() {
        return getValueForIntProperty(PROPERTY_GROUP_TYPE);
    }

    public void setGroupType(int type) {
        setValueForIntProperty(PROPERTY_GROUP_TYPE, type);
    }

    public int getGroupSubtype() {
        return getValueForIntProperty(PROPERTY_GROUP_SUBTYPE);
    }

    public void setGroupSubtype(int subtype) {
        setValueForIntProperty(PROPERTY_GROUP_SUBTYPE, subtype);
    }

    public URL getArtworkURL() {
        return getValueForURLProperty(PROPERTY_ARTWORK_URL);
    }

    public void setArtworkURL(URL url) {
        setValueForURLProperty(PROPERTY_ARTWORK_URL, url);
    }

    /** The earliest item date; shifted to the local wall clock when local is set. */
    public Date getStartDate(boolean local) {
        Date start = null;
        // Items with no effective date are skipped, and the result is null when no item has one.
        // On equal dates the earlier item in the list is kept, since before() must be strictly
        // true.
        for (MediaItem item : items) {
            Date date = item.getEffectiveDate();
            if (date != null && (start == null || date.before(start))) {
                start = date;
            }
        }
        return local ? toLocal(start) : start;
    }

    /** The latest item date; shifted to the local wall clock when local is set. */
    public Date getEndDate(boolean local) {
        Date end = null;
        for (MediaItem item : items) {
            Date date = item.getEffectiveDate();
            if (date != null && (end == null || date.after(end))) {
                end = date;
            }
        }
        return local ? toLocal(end) : end;
    }

    private static Date toLocal(Date date) {
        // Adds the default zone's offset at that instant. With an offset of +1 hour, 10:00 UTC
        // becomes a Date that reads 11:00 in UTC.
        return date == null ? null : new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    /** The group's start day as a number yyyyMMdd (0 when it has no dated item). */
    public static long getGroupStartDateNumber(MediaItemGroup group) {
        Date start = group.getStartDate(false);
        if (start == null) {
            return 0;
        }
        // The Calendar uses the default zone, so the number is the local day even though the start
        // date is not shifted. Months count from 0, hence the +1.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return new StoryFactory();
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        return new ShareToMeEvent();
    }
}
