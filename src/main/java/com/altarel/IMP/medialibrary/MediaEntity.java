package com.altarel.IMP.medialibrary;

import com.altarel.util.URL;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * An object of the media library: a bag of property values, the row it was read from (objectID,
 * 0 for a new entity) and the properties changed since then.
 */
public abstract class MediaEntity implements LibraryObject, ExistingGroup {

    public static final MediaProperty PROPERTY_GLOBAL_PERSISTENT_ID = new MediaProperty("GLOBALPERSISTENTID", 1L);
    public static final MediaProperty PROPERTY_PERSISTENT_ID = new MediaProperty("PERSISTENTID", 2L);
    public static final MediaProperty PROPERTY_TITLE = new MediaProperty("TITLE", 4L);
    public static final MediaProperty PROPERTY_TITLE_NORMALIZED = new MediaProperty("TITLENORMALIZED", 8L);
    public static final MediaProperty PROPERTY_DEVICE_ID = new MediaProperty("DEVICEID", 16L);
    public static final MediaProperty PROPERTY_LAST_MODIFICATION_DATE = new MediaProperty("LASTMODIFICATIONDATE", 32L);
    public static final MediaProperty PROPERTY_LIBRARY_INSERTION_DATE = new MediaProperty("LIBRARYINSERTIONDATE", 64L);
    public static final MediaProperty PROPERTY_DESCRIPTION = new MediaProperty("DESCRIPTION", 128L);
    public static final MediaProperty PROPERTY_RELEASE_DATE = new MediaProperty("RELEASEDATE", 256L);
    public static final MediaProperty PROPERTY_FLAGS = new MediaProperty("FLAGS", 512L);
    public static final MediaProperty PROPERTY_OWNERID = new MediaProperty("OWNERID", 1024L);
    public static final MediaProperty PROPERTY_SHARE_STATE = new MediaProperty("SHARESTATE", 2048L);
    public static final MediaProperty PROPERTY_LOCATION_NAME = new MediaProperty("LOCATIONNAME", 4096L);
    public static final MediaProperty PROPERTY_LOCATION_CITY = new MediaProperty("LOCATIONCITY", 1L);
    public static final MediaProperty PROPERTY_LOCATION_REGION = new MediaProperty("LOCATIONREGION", 1L);
    public static final MediaProperty PROPERTY_LOCATION_COUNTRY = new MediaProperty("LOCATIONCOUNTRY", 1L);

    private long objectID;

    private boolean valid = true;

    private PropertyMap values;

    private PropertySet changedKeys;

    public MediaEntity() {
        this(new PropertyMap(), true);
    }

    public MediaEntity(PropertyMap record) {
        this(record, true);
    }

    public MediaEntity(PropertyMap record, boolean valid) {
        this(0, valid, record, null);
    }

    public MediaEntity(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        this.objectID = objectID;
        this.valid = valid;
        this.values = valueMap != null ? valueMap : new PropertyMap();
        this.changedKeys = changedKeys != null ? changedKeys : new PropertySet();
    }

    public long getObjectID() {
        return objectID;
    }

    /** Set by the library once the entity has its row. */
    void setObjectID(long objectID) {
        this.objectID = objectID;
    }

    public boolean isValid() {
        return valid;
    }

    public PropertyMap getValues() {
        return values;
    }

    // ---- property values

    public Object getValueForProperty(MediaProperty property) {
        return values.get(property);
    }

    public boolean hasValueForProperty(MediaProperty property) {
        return getValueForProperty(property) != null;
    }

    /**
     * A null value removes the property. Storing a different value records the change.
     */
    public void setValueForProperty(Object value, MediaProperty property) {
        Object old = values.get(property);
        if (value == null) {
            if (old != null) {
                values.remove(property);
                updatePropertyChanges(property);
            }
        } else if (!value.equals(old)) {
            values.put(property, value);
            updatePropertyChanges(property);
        }
    }

    protected void updatePropertyChanges(MediaProperty property) {
        changedKeys.add(property);
    }

    public String getValueForStringProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v == null ? null : v.toString();
    }

    public void setValueForStringProperty(MediaProperty property, String value) {
        setValueForProperty(value, property);
    }

    /**
     * A missing value reads as 0.
     */
    public int getValueForIntProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void setValueForIntProperty(MediaProperty property, int value) {
        setValueForProperty(value, property);
    }

    public long getValueForLongProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public void setValueForLongProperty(MediaProperty property, long value) {
        setValueForProperty(value, property);
    }

    public float getValueForFloatProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }

    public void setValueForFloatProperty(MediaProperty property, float value) {
        setValueForProperty(value, property);
    }

    public double getValueForDoubleProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v instanceof Number ? ((Number) v).doubleValue() : 0d;
    }

    public void setValueForDoubleProperty(MediaProperty property, double value) {
        setValueForProperty(value, property);
    }

    /**
     * Dates are kept as Date (the library's database reads and writes them so).
     */
    public Date getValueForDateProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v instanceof Date ? (Date) v : null;
    }

    public void setValueForDateProperty(MediaProperty property, Date value) {
        setValueForProperty(value, property);
    }

    public URL getValueForURLProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v == null ? null : v instanceof URL ? (URL) v : new URL(v.toString());
    }

    public void setValueForURLProperty(MediaProperty property, URL value) {
        setValueForProperty(value, property);
    }

    /**
     * Stores date unless the property already holds a later one. Returns the date stored, or null
     * when the stored date was kept.
     */
    protected Date doNotMoveBackDate(Date date, MediaProperty property) {
        Date current = getValueForDateProperty(property);
        if (date == null || (current != null && current.after(date))) {
            return null;
        }
        setValueForDateProperty(property, date);
        return date;
    }

    /**
     * The mask of the properties whose values differ from valueMap, or 0 when all match. Unless
     * allProperties, only the properties present in valueMap are compared.
     */
    protected long contentValuesEquals(PropertyMap valueMap, boolean allProperties) {
        return contentValuesEquals(valueMap, null, allProperties);
    }

    protected long contentValuesEquals(PropertyMap valueMap, Set<MediaProperty> excluded, boolean allProperties) {
        long mask = 0;
        for (MediaProperty property : valueMap) {
            if (excluded != null && excluded.contains(property)) {
                continue;
            }
            Object mine = values.get(property);
            if (mine == null ? valueMap.get(property) != null : !mine.equals(valueMap.get(property))) {
                mask |= property.getMask();
            }
        }
        if (allProperties) {
            for (MediaProperty property : values) {
                if ((excluded == null || !excluded.contains(property)) && valueMap.get(property) == null) {
                    mask |= property.getMask();
                }
            }
        }
        return mask;
    }

    // ---- common attributes

    public String getPersistentID() {
        return getValueForStringProperty(PROPERTY_PERSISTENT_ID);
    }

    public void setPersistentID(String persistentID) {
        setValueForStringProperty(PROPERTY_PERSISTENT_ID, persistentID);
    }

    public String getGlobalPersistentID() {
        return getValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID);
    }

    public void setGlobalPersistentID(String globalPersistentID) {
        setValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID, globalPersistentID);
    }

    public String getDeviceID() {
        return getValueForStringProperty(PROPERTY_DEVICE_ID);
    }

    public void setDeviceID(String deviceID) {
        setValueForStringProperty(PROPERTY_DEVICE_ID, deviceID);
    }

    /** The stored title (read from the values, as subclasses route getValueForProperty here). */
    public String getTitle() {
        Object v = values.get(PROPERTY_TITLE);
        return v == null ? null : v.toString();
    }

    public void setTitle(String title) {
        setValueForStringProperty(PROPERTY_TITLE, title);
    }

    /**
     * Drops the search tag (PROPERTY_TITLE_NORMALIZED), so the next save builds it again.
     */
    protected void resetSearchFlag() {
        setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, null);
    }

    public Date getReleaseDate() {
        return getValueForDateProperty(PROPERTY_RELEASE_DATE);
    }

    public void setReleaseDate(Date releaseDate) {
        setValueForDateProperty(PROPERTY_RELEASE_DATE, releaseDate);
    }

    /** The stored modification date (read from the values, as subclasses route getValueForProperty here). */
    public Date getLastModificationDate() {
        Object v = values.get(PROPERTY_LAST_MODIFICATION_DATE);
        return v instanceof Date ? (Date) v : null;
    }

    public void setLastModificationDate(Date date) {
        setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);
    }

    public Date getLibraryInsertionDate() {
        return getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
    }

    public void setLibraryInsertionDate(Date date) {
        setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
    }

    public String getOwnerID() {
        return getValueForStringProperty(PROPERTY_OWNERID);
    }

    public void setOwnerID(String ownerID) {
        setValueForStringProperty(PROPERTY_OWNERID, ownerID);
    }

    public int getFlags() {
        return getValueForIntProperty(PROPERTY_FLAGS);
    }

    public void setFlags(int flags) {
        setValueForIntProperty(PROPERTY_FLAGS, flags);
    }

    public int getShareState() {
        return getValueForIntProperty(PROPERTY_SHARE_STATE);
    }

    public void setShareState(int shareState) {
        setValueForIntProperty(PROPERTY_SHARE_STATE, shareState);
    }

    public String getLocationName() {
        return getValueForStringProperty(PROPERTY_LOCATION_NAME);
    }

    public void setLocationName(String locationName) {
        setValueForStringProperty(PROPERTY_LOCATION_NAME, locationName);
    }

    public String getLocationCity() {
        return getValueForStringProperty(PROPERTY_LOCATION_CITY);
    }

    public String getLocationRegion() {
        return getValueForStringProperty(PROPERTY_LOCATION_REGION);
    }

    public String getLocationCountry() {
        return getValueForStringProperty(PROPERTY_LOCATION_COUNTRY);
    }

    // ---- kinds of entity; the subclasses answer for themselves

    public boolean isPhoto() {
        return false;
    }

    public boolean isVideo() {
        return false;
    }

    public boolean isAudio() {
        return false;
    }

    public boolean isAlbum() {
        return false;
    }

    public boolean isEventGroup() {
        return false;
    }

    public boolean isVideoStory() {
        return false;
    }

    public boolean isStickeredPhoto() {
        return false;
    }

    // ---- the device that holds the entity

    /** The device of the entity's device id, or null when the devices aren't started. */
    public Device getDevice() {
        DeviceManager manager = DeviceManager.getInstance();
        return manager != null && getDeviceID() != null ? manager.getDeviceById(getDeviceID()) : null;
    }

    /** The type bits of the entity's device (0 when it has none). */
    public int getDeviceTypeMask() {
        Device device = getDevice();
        return device != null ? device.getType() : 0;
    }

    public byte[] getValueForBlobProperty(MediaProperty property) {
        Object v = getValueForProperty(property);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public void setValueForBlobProperty(MediaProperty property, byte[] value) {
        setValueForProperty(value, property);
    }

    // ---- what the subclasses refine

    public double getShareDurationLimit() {
        return 0;
    }

    public String getAugmentedTitle() {
        return getTitle();
    }

    public boolean isCustomAction() {
        return false;
    }

    public boolean isRealTimesVideo() {
        return false;
    }

    public boolean isPlayable() {
        return false;
    }

    public boolean isExternal() {
        return false;
    }

    /** Called by the library before the entity is written. */
    public void prepareForSave() {
    }

    /** True when o holds the same item, shared with the same people. */
    public boolean mediaEntityContainedItemEqual(Object o) {
        return equals(o);
    }

    /** Participant ids of the people who shared this entity with the user (none kept here). */
    public List<String> getSharedFromParticipants() {
        return new ArrayList<>();
    }

    /** Participant ids of the people the user shared this entity with (none kept here). */
    public List<String> getSharedToParticipants() {
        return new ArrayList<>();
    }

    /** Same strings in the same order; two nulls are equal. */
    protected static boolean comareTwoArrays(List<String> first, List<String> second) {
        return first == null ? second == null : first.equals(second);
    }

    public abstract ShareEvent createNewShareByMeEvent();

    public abstract ShareEvent createNewShareToMeEvent();

    /**
     * Two entities are equal when they are of the same class and hold equal values.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        MediaEntity other = (MediaEntity) obj;
        return contentValuesEquals(other.values, true) == 0;
    }

    @Override
    public int hashCode() {
        String id = getPersistentID();
        return id == null ? getClass().hashCode() : id.hashCode();
    }
}
