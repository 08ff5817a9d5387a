package com.altarel.IMP.medialibrary;

/**
 * A notification of type 1 as the library reads it back from its notification table.
 */
public class LikeNotification extends Notification {

    public LikeNotification(long pid, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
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
