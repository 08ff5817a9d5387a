/*
 * Stores contact details, ids, status, auth mode and sources under static property keys in
 * MediaEntity, while two in-memory lists record entities on the to and from side. One constructor
 * builds a participant from another and a single source entity by copying a chosen subset of
 * values. equals adds list comparison on top of the inherited check, and contentValuesEquals skips
 * four keys when comparing stored values. The inherited release date, share state, flag and
 * share-event members are overridden to return null or zero or to do nothing.
 */
package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareParticipant extends MediaEntity {
    public static final MediaProperty shareIdType;
    public static final MediaProperty status;
    public static final MediaProperty lastSharedFromDate;
    public static final MediaProperty lastSharedToDate;
    public static final MediaProperty email;
    public static final MediaProperty firstName;
    public static final MediaProperty imageUrl;
    public static final MediaProperty lastName;
    public static final MediaProperty sharedId;
    public static final MediaProperty userId;
    public static final MediaProperty mdn;
    public static final MediaProperty authMode;
    public static final MediaProperty sources;


    public static final MediaProperty itemsSharedFrom;
    public static final MediaProperty itemSharedTo;
    /**
     * Initialized at declaration, so every constructor, including the copying one, has empty lists
     * ready before its body runs; addToEntity and addFromEntity append in call order.
     */
    private List<MediaEntity> toEntities = new ArrayList<MediaEntity>();
    private List<MediaEntity> fromEntities = new ArrayList<MediaEntity>();

    public ShareParticipant() {
    }

    public int getSources() {
        return this.getValueForIntProperty(ShareParticipant.sources);
    }

    public int getAuthMode() {
        return this.getValueForIntProperty(ShareParticipant.authMode);
    }

    public void setAuthMode(final int authMode) {
        this.setValueForIntProperty(ShareParticipant.authMode, authMode);
    }

    public void addToEntity(final MediaEntity entity) {
        this.toEntities.add(entity);
    }

    @Override
    protected long contentValuesEquals(final PropertyMap valueMap, final boolean allProperties) {
        // Leaves the last modification date, the library insertion date, and ShareEvent's note and
        // event id out of the comparison, then hands the set to the three-argument form.
        final HashSet<MediaProperty> propertiesToExclude = new HashSet<MediaProperty>(2);
        propertiesToExclude.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
        propertiesToExclude.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
        propertiesToExclude.add(ShareEvent.shareNote);
        propertiesToExclude.add(ShareEvent.eventId);

        return this.contentValuesEquals(valueMap, propertiesToExclude, allProperties);
    }

    public void setSources(final int sources) {
        this.setValueForIntProperty(ShareParticipant.sources, sources);
    }


    public List<MediaEntity> getToEntities() {
        return this.toEntities;
    }

    public void setStatus(final int status) {
        this.setValueForIntProperty(ShareParticipant.status, status);
    }

    public List<MediaEntity> getFromEntities() {
        return this.fromEntities;
    }

    public String getUserId() {
        return this.getValueForStringProperty(ShareParticipant.userId);
    }

    public int getShareIdType() {
        return this.getValueForIntProperty(ShareParticipant.shareIdType);
    }

    public int getStatus() {
        return this.getValueForIntProperty(ShareParticipant.status);
    }

    public String getFirstName() {
        return this.getValueForStringProperty(ShareParticipant.firstName);
    }

    public void setEmail(final String email) {
        this.setValueForStringProperty(ShareParticipant.email, email);
    }

    public ShareParticipant(final ShareParticipant shr, final MediaEntity fromEntity) {
        // Copies the last-shared-to date, shared id, last modification date, email, status, raw
        // share date value and owner id from shr, and starts fromEntities with fromEntity alone.
        // Names, mdn, user id, auth mode, sources and shr's own entity lists are not carried over.
        // The share date goes through the untyped getter and setter, whose setter takes the value
        // first and the key second.
        this.setLastSharedToDate(shr.getLastSharedToDate());
        this.setSharedId(shr.getSharedId());
        this.setLastModificationDate(shr.getLastModificationDate());
        this.setEmail(shr.getEmail());
        this.setStatus(shr.getStatus());
        this.setValueForProperty(shr.getValueForProperty(ShareEvent.shareDate), ShareEvent.shareDate);
        this.addFromEntity(fromEntity);
        this.setOwnerID(shr.getOwnerID());
    }

    public void setMdn(final String mdn) {
        this.setValueForStringProperty(ShareParticipant.mdn, mdn);
    }

    public void setLastSharedToDate(final Date lastSharedToDate) {
        this.setValueForDateProperty(ShareParticipant.lastSharedToDate, lastSharedToDate);
    }

    @Override
    public boolean equals(final Object obj) {
        // The cast relies on super.equals returning true only for a ShareParticipant, otherwise it
        // throws ClassCastException. List.equals compares in order, so to-entities [a, b] and [b,
        // a] make two participants unequal even when their stored values match.
        if (!super.equals(obj)) {
            return false;
        }
        final ShareParticipant participant = (ShareParticipant)obj;
        final List<MediaEntity> fromEntities = this.getFromEntities();
        final List<MediaEntity> objFromEntities = participant.getFromEntities();
        return this.getToEntities().equals(participant.getToEntities()) && fromEntities.equals(objFromEntities);
    }

    public Date getLastSharedFromDate() {
        return this.getValueForDateProperty(ShareParticipant.lastSharedFromDate);
    }


    public Date getLastSharedToDate() {
        return this.getValueForDateProperty(ShareParticipant.lastSharedToDate);
    }

    public void setSharedId(final String sharedId) {
        this.setValueForStringProperty(ShareParticipant.sharedId, sharedId);
    }

    public String getLastName() {
        return this.getValueForStringProperty(ShareParticipant.lastName);
    }

    public void setUserId(final String userId) {
        this.setValueForStringProperty(ShareParticipant.userId, userId);
    }

    public void setFirstName(final String firstName) {
        this.setValueForStringProperty(ShareParticipant.firstName, firstName);
    }

    public String getSharedId() {
        return this.getValueForStringProperty(ShareParticipant.sharedId);
    }

    public void setShareIdType(final int shareIdType) {
        this.setValueForIntProperty(ShareParticipant.shareIdType, shareIdType);
    }

    public String getEmail() {
        return this.getValueForStringProperty(ShareParticipant.email);
    }

    public String getMdn() {
        return this.getValueForStringProperty(ShareParticipant.mdn);
    }


    public void setLastName(final String lastName) {
        this.setValueForStringProperty(ShareParticipant.lastName, lastName);
    }

    public void addFromEntity(final MediaEntity entity) {
        this.fromEntities.add(entity);
    }

    public ShareParticipant(final PropertyMap record) {
        super(record);
    }

    public ShareParticipant(final PropertyMap record, final boolean mutable) {
        super(record, mutable);
    }

    public ShareParticipant(final long pid, final boolean valid, final PropertyMap valueMap, final PropertySet changedKeys) {
        super(pid, valid, valueMap, changedKeys);
    }

    @Override
    public Date getReleaseDate() {
        // Release date is not kept for participants: the getter always answers null and the setter
        // drops its argument.
        return null;
    }

    @Override
    public void setReleaseDate(final Date releaseDate) {
    }

    @Override
    public int getShareState() {
        // Share state and flags are fixed at 0 for participants, and their setters discard the
        // value passed in.
        return 0;
    }

    @Override
    public void setShareState(final int shareState) {
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public void setFlags(final int flags) {
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        // Returns null, as does createNewShareToMeEvent, so callers that create share events from
        // an entity get none from a participant and must check for null.
        return null;
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        return null;
    }

    static {
        // Each key is built once at class load from its name and a long second argument; the
        // second value differs for most keys, while imageUrl, authMode, sources and the two item
        // keys all take 1L.
        shareIdType = new MediaProperty("SHAREIDTYPE", 9007199254740992L);

        status = new MediaProperty("STATUS", 18014398509481984L);

        lastSharedFromDate = new MediaProperty("LASTSHAREDFROMDATE", 36028797018963968L);

        lastSharedToDate = new MediaProperty("LASTSHAREDTODATE", 72057594037927936L);

        email = new MediaProperty("EMAIL", 144115188075855872L);

        firstName = new MediaProperty("FIRSTNAME", 288230376151711744L);

        imageUrl = new MediaProperty("IMAGEURL", 1L);

        lastName = new MediaProperty("LASTNAME", 576460752303423488L);

        sharedId = new MediaProperty("SHAREDID", 1152921504606846976L);

        userId = new MediaProperty("USERID", 2305843009213693952L);

        mdn = new MediaProperty("MDN", 4611686018427387904L);

        authMode = new MediaProperty("AUTHMODE", 1L);

        sources = new MediaProperty("SOURCES", 1L);

        itemsSharedFrom = new MediaProperty("ITEMSSHAREDFROM", 1L);

        new MediaProperty("SHAREDFROM", 1L);

        itemSharedTo = new MediaProperty("ITEMSHAREDTO", 1L);

        new MediaProperty("SHAREDTO", 1L);

    }
}
