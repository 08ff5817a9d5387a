package com.altarel.IMP.medialibrary;

/**
 * The share event a media item makes when the user shares it ("shared by me").
 */
public class StoryFactory extends ShareEvent {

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
