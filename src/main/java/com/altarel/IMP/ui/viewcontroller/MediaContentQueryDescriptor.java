package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.EntityKey;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.PropertySet;

import java.util.HashSet;
import java.util.Set;

/**
 * A structure that represents a content query to the media library.
 */
public final class MediaContentQueryDescriptor {
    private Object userData;
    private int sourceType = 1;
    /**
     * The defaults differ from Java's zero values: source type 1, this property mask, filter flags
     * -1 with every bit set, anchor index -1, and hidden, placeholder and empty entities included.
     */
    private int propertyMask = 33795;
    private int filterFlags = -1;
    private int count;
    private int offset;
    private int groupingMode;
    /**
     * The copy constructor assigns this reference, so a copy points to the same section spec as
     * its source.
     */
    private SectionSpec sectionSpec = new SectionSpec(0, false);
    private String title;
    /**
     * getFieldSet returns this set itself, so callers change it in place. The copy constructor
     * gives each copy its own HashSet.
     */
    private HashSet<EntityKey> fieldSet = new HashSet<EntityKey>();
    private int skipCount;
    private boolean includeHidden = true;
    private Device device;
    private MediaItemGroup group;
    private boolean includeDeleted;
    private boolean allowRemote;
    private boolean requireLocal;
    private boolean deduplicate;
    private boolean includePlaceholders = true;
    private boolean includeEmpty = true;
    private boolean includeSystem;
    private boolean includeArchived;
    private boolean prefetch;
    private boolean reverse;
    private int anchorIndex = -1;
    private String sortKey;
    private int flags;
    /**
     * setProperties and the copy constructor store a new PropertySet built from their argument,
     * while getProperties returns the held instance.
     */
    private PropertySet properties = new PropertySet();

    /**
     * Instantiates a new Media content query descriptor.
     */
    public MediaContentQueryDescriptor() {
    }

    /**
     * Gets title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Gets skip count.
     *
     * @return the skip count
     */
    public int getSkipCount() {
        return skipCount;
    }

    /**
     * Gets offset.
     *
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Gets filter flags.
     *
     * @return the filter flags
     */
    public int getFilterFlags() {
        return filterFlags;
    }

    /**
     * Gets properties.
     *
     * @return the properties
     */
    public PropertySet getProperties() {
        return properties;
    }

    /**
     * Gets source type.
     *
     * @return the source type
     */
    public int getSourceType() {
        return sourceType;
    }

    /**
     * Gets flags.
     *
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Gets field set.
     *
     * @return the set of entity keys
     */
    public Set<EntityKey> getFieldSet() {
        return fieldSet;
    }

    /**
     * Is include hidden boolean.
     *
     * @return When True, any hidden entities are included in the result set. Default value is True.
     */
    public boolean isIncludeHidden() {
        return includeHidden;
    }

    /**
     * Sets source type.
     *
     * @param sourceType the source type
     */
    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Gets section spec.
     *
     * @return the section spec
     */
    public SectionSpec getSectionSpec() {
        return sectionSpec;
    }

    /**
     * Gets sort key.
     *
     * @return the sort key
     */
    public String getSortKey() {
        return sortKey;
    }

    /**
     * Gets anchor index.
     *
     * @return the anchor index. Default value is -1, or no anchor index.
     */
    public int getAnchorIndex() {
        return anchorIndex;
    }

    /**
     * Gets user data.
     *
     * @return An object associated with this descriptor
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * Is include placeholders boolean.
     *
     * @return When True, placeholder items are included in the result set. Default value is True.
     */
    public boolean isIncludePlaceholders() {
        return includePlaceholders;
    }

    /**
     * Is reverse boolean.
     *
     * @return When True, the order of the result set is reversed. Default value is False.
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Is include deleted boolean.
     *
     * @return When True, the result set includes deleted items.
     */
    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    /**
     * Is deduplicate boolean.
     *
     * @return the boolean
     */
    public boolean isDeduplicate() {
        return deduplicate;
    }

    /**
     * Is include system boolean.
     *
     * @return the boolean
     */
    public boolean isIncludeSystem() {
        return includeSystem;
    }

    /**
     * Sets property mask.
     *
     * @param propertyMask the property mask
     */
    public void setPropertyMask(int propertyMask) {
        this.propertyMask = propertyMask;
    }

    /**
     * Sets properties.
     *
     * @param properties the properties
     */
    public void setProperties(PropertySet properties) {
        // Stores a new PropertySet built from the argument, not the argument itself.
        this.properties = new PropertySet(properties);
    }

    /**
     * Sets section spec.
     *
     * @param sectionSpec the section spec
     */
    public void setSectionSpec(SectionSpec sectionSpec) {
        this.sectionSpec = sectionSpec;
    }

    /**
     * Sets user data.
     *
     * @param userData the user data
     */
    public void setUserData(Object userData) {
        this.userData = userData;
    }

    /**
     * Sets prefetch.
     *
     * @param prefetch the prefetch
     */
    public void setPrefetch(boolean prefetch) {
        this.prefetch = prefetch;
    }

    /**
     * Is allow remote boolean.
     *
     * @return the boolean
     */
    public boolean isAllowRemote() {
        return allowRemote;
    }

    /**
     * Sets grouping mode.
     *
     * @param groupingMode the grouping mode
     */
    public void setGroupingMode(int groupingMode) {
        this.groupingMode = groupingMode;
    }

    /**
     * Sets include deleted.
     *
     * @param includeDeleted the include deleted
     */
    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    /**
     * Is prefetch boolean.
     *
     * @return the boolean
     */
    public boolean isPrefetch() {
        return prefetch;
    }

    /**
     * Sets count.
     *
     * @param count the count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Sets reverse.
     *
     * @param reverse the reverse
     */
    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Is include empty boolean.
     *
     * @return the boolean
     */
    public boolean isIncludeEmpty() {
        return includeEmpty;
    }

    /**
     * Sets filter flags.
     *
     * @param filterFlags the filter flags
     */
    public void setFilterFlags(int filterFlags) {
        this.filterFlags = filterFlags;
    }

    /**
     * Sets include hidden.
     *
     * @param includeHidden the include hidden
     */
    public void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    /**
     * Is include archived boolean.
     *
     * @return the boolean
     */
    public boolean isIncludeArchived() {
        return includeArchived;
    }

    /**
     * Sets include placeholders.
     *
     * @param includePlaceholders the include placeholders
     */
    public void setIncludePlaceholders(boolean includePlaceholders) {
        this.includePlaceholders = includePlaceholders;
    }

    /**
     * Is require local boolean.
     *
     * @return the boolean
     */
    public boolean isRequireLocal() {
        return requireLocal;
    }

    /**
     * Gets device.
     *
     * @return the device
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Gets property mask.
     *
     * @return the property mask
     */
    public int getPropertyMask() {
        return propertyMask;
    }

    /**
     * Gets grouping mode.
     *
     * @return the grouping mode
     */
    public int getGroupingMode() {
        return groupingMode;
    }

    /**
     * Instantiates a new Media content query descriptor.
     *
     * @param src the src
     */
    public MediaContentQueryDescriptor(MediaContentQueryDescriptor src) {
        // Every field is carried over. fieldSet and properties get new containers, while userData,
        // sectionSpec, device and group are shared references.
        userData = src.userData;
        sourceType = src.sourceType;
        propertyMask = src.propertyMask;
        filterFlags = src.filterFlags;
        count = src.count;
        offset = src.offset;
        groupingMode = src.groupingMode;
        sectionSpec = src.sectionSpec;
        title = src.title;
        fieldSet = new HashSet<EntityKey>(src.fieldSet);
        skipCount = src.skipCount;
        includeHidden = src.includeHidden;
        device = src.device;
        group = src.group;
        includeDeleted = src.includeDeleted;
        allowRemote = src.allowRemote;
        requireLocal = src.requireLocal;
        deduplicate = src.deduplicate;
        includeSystem = src.includeSystem;
        includePlaceholders = src.includePlaceholders;
        includeEmpty = src.includeEmpty;
        includeArchived = src.includeArchived;
        prefetch = src.prefetch;
        flags = src.flags;
        reverse = src.reverse;
        properties = new PropertySet(src.properties);
        anchorIndex = src.anchorIndex;
        sortKey = src.sortKey;
    }

    /**
     * Gets group.
     *
     * @return the group
     */
    public MediaItemGroup getGroup() {
        return group;
    }

    /**
     * Copy media content query descriptor.
     *
     * @return the media content query descriptor
     */
    public MediaContentQueryDescriptor copy() {
        // The result is always ungrouped. For grouping mode 1, filter flags -1 become 0xff00
        // (65280); for mode 2 they become 0x10000 (65536). When bit 1 of the source type is set,
        // bits 0x1e are cleared: 0x1f (31) becomes 0x01. Any other mode leaves the flags and
        // source type as they were.
        MediaContentQueryDescriptor mcqd = new MediaContentQueryDescriptor(this);

        // narrow the filter flags and, for local sources, the source type according to the grouping mode
        boolean local = ((getSourceType() & 1) != 0);
        switch (groupingMode) {
            case 1: {
                mcqd.setFilterFlags(filterFlags & 0xff00);
                if (local) {
                    mcqd.setSourceType(sourceType & ~0x1e);
                }
            }
            break;
            case 2: {
                mcqd.setFilterFlags(filterFlags & 0x10000);
                if (local) {
                    mcqd.setSourceType(sourceType & ~0x1e);
                }
            }
            break;
        }
        // Reset on the copy only, so this descriptor keeps its grouping mode and can be copied
        // again with the same narrowing.
        mcqd.setGroupingMode(0);

        return mcqd;
    }
}
