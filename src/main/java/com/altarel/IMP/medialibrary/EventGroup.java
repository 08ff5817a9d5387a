package com.altarel.IMP.medialibrary;

/**
 * A group of the library of group type 4: the items of one event.
 */
public class EventGroup extends MediaItemGroup {

    public EventGroup(long objectID, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(objectID, valid, valueMap, changedKeys);
    }

    @Override
    public boolean isEventGroup() {
        return true;
    }
}
