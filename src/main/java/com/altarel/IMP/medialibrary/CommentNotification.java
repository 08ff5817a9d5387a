package com.altarel.IMP.medialibrary;

/**
 * A notification of type 2 as the library reads it back from its notification table.
 */
public class CommentNotification extends Notification {

    public CommentNotification(long pid, boolean valid, PropertyMap valueMap, PropertySet changedKeys) {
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
