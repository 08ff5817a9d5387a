package com.altarel.IMP.medialibrary;

/**
 * A notification of type 4 as the library reads it back from its notification table.
 */
public class ActivityNotification extends Notification {

    public ActivityNotification(long pid, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
        super(pid, valid, valueMap, changedKeys);
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return null;
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        return null;
    }
}
