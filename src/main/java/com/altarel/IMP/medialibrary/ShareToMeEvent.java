package com.altarel.IMP.medialibrary;

/**
 * The share event of a media item shared with the user by someone else ("shared to me").
 */
public class ShareToMeEvent extends ShareEvent {

    @Override
    public long getTimestamp() {
        return getShareDate() != null ? getShareDate().getTime() : 0;
    }

    @Override
    public long getSize() {
        return getParticipants() != null ? getParticipants().size() : 0;
    }

    @Override
    public boolean isPending() {
        return getEventId() == null;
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
