/*
 * Abstract MediaEntity whose typed accessors read and write an event's id, date, note, type and
 * flags under five static property keys. The participant list and the entity list are plain fields
 * kept outside that property storage. Subclasses supply the timestamp, size and pending state.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ShareEvent extends MediaEntity {
    public static final MediaProperty eventId;
    public static final MediaProperty shareDate;
    public static final MediaProperty shareNote;
    public static final MediaProperty eventType;
    public static final MediaProperty eventFlags;
    private List<MediaEntity> entities;
    private List<ShareParticipant> participants;


    public ShareEvent() {
        // Both constructors start with an empty participant list; the entity list stays null until
        // setEntities is called.
        this.participants = new ArrayList<ShareParticipant>();
    }

    public ShareEvent(final long pid, final boolean valid, final PropertyMap valueMap, final PropertySet changedKeys) {
        super(pid, valid, valueMap, changedKeys);
        this.participants = new ArrayList<ShareParticipant>();
    }

    public int getEventType() {
        return this.getValueForIntProperty(ShareEvent.eventType);
    }

    protected void setEventType(final int eventType) {
        this.setValueForIntProperty(ShareEvent.eventType, eventType);
    }

    public void setEventId(final String eventId) {
        this.setValueForStringProperty(ShareEvent.eventId, eventId);
    }

    public void setShareDate(final Date shareDate) {
        // A non-null date is stored only when the inherited doNotMoveBackDate check against the
        // SHAREDATE key returns non-null, otherwise the call is ignored; null is passed straight
        // through to the setter.
        if (shareDate != null) {
            if (this.doNotMoveBackDate(shareDate, ShareEvent.shareDate) != null) {
                this.setValueForDateProperty(ShareEvent.shareDate, shareDate);
            }
        } else {
            this.setValueForDateProperty(ShareEvent.shareDate, shareDate);
        }
    }

    public void setEntities(final List<MediaEntity> entities) {
        this.entities = entities;
    }

    public void setShareNote(final String shareNote) {
        this.setValueForStringProperty(ShareEvent.shareNote, shareNote);
    }

    public int getFlags() {
        return this.getValueForIntProperty(ShareEvent.eventFlags);
    }

    public Date getShareDate() {
        return this.getValueForDateProperty(ShareEvent.shareDate);
    }

    public final void setParticipants(final List<ShareParticipant> participants) {
        // Stores the caller's list itself, not a copy, so later changes to that list show here;
        // getParticipants likewise hands back the live list.
        this.participants = participants;
    }

    public String getEventId() {
        return this.getValueForStringProperty(ShareEvent.eventId);
    }

    public final List<ShareParticipant> getParticipants() {
        return this.participants;
    }

    public boolean isFlagged() {
        // Tests only bit 0 of the flags: 5 (binary 101) is flagged, 4 (100) is not.
        return (this.getFlags() & 0x1) != 0x0;
    }

    public abstract long getTimestamp();

    public abstract long getSize();

    public abstract boolean isPending();

    public void setFlags(final int flags) {
        this.setValueForIntProperty(ShareEvent.eventFlags, flags);
    }

    static {
        eventId = new MediaProperty("EVENTID", 1L);

        shareDate = new MediaProperty("SHAREDATE", 1L);

        shareNote = new MediaProperty("SHARENOTE", 1L);

        eventType = new MediaProperty("EVENTTYPE", 1L);

        eventFlags = new MediaProperty("EVENTFLAGS", 1L);

    }
}
