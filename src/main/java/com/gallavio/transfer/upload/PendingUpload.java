/*
 * Holds the mutable queue record for one upload: item and refreshable ids, a date, a media type
 * and a set of flags. These are exposed through UploadState methods and plain setters.
 * TransferController reads isPauseForced and isServerFull from the item it resolves to decide
 * whether a transfer may start. equals, hashCode and toString cover every field, so two records
 * are equal only when ids, date, media type and all flags match.
 */
package com.gallavio.transfer.upload;

import app.transfer.UploadState;

public class PendingUpload implements UploadState {

    /**
     * No constructor sets the fields, so a new record starts at zero, false and null until setters
     * fill it; itemId and refreshableId are the pair UploadRepository.findUpload takes.
     */
    private long itemId;
    private int refreshableId;
    private long date;
    private boolean isManual;
    private boolean isForced;
    private boolean isLargeItem;
    private boolean isLowPriority;
    private boolean isFailed;
    /**
     * Read by TransferController as the last gate: true blocks the transfer unless the item is
     * pause-forced.
     */
    private boolean isServerFull;
    /**
     * When true, TransferController allows a transfer for this item at once, ahead of the Paused,
     * roaming, battery and server-full checks.
     */
    private boolean isPauseForced;
    private boolean isMandatoryEmailNotSet;
    private boolean isTermsAndConditionNotAccepted;
    private String mediaType;

    public void setRefreshableId(int refreshableId) {
        this.refreshableId = refreshableId;
    }

    /**
     * setServerFull delegates here, so both setters write the same field.
     */
    public void assignServerFull(boolean serverFull) {
        this.isServerFull = serverFull;
    }

    @Override
    public void setServerFull(boolean serverFull) {
        assignServerFull(serverFull);
    }

    @Override
    public boolean isServerFull() {
        // Reads the same field as hasServerFull, so the two getters always agree.
        return hasServerFull();
    }


    @Override
    public void setTermsNotAccepted(boolean val) {
        this.isTermsAndConditionNotAccepted= val;
    }

    @Override
    public boolean isForced() {
        return isForced;
    }

    @Override
    public boolean isPauseForced() {
        return isPauseForced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so an instance of any subclass never equals a plain
        // PendingUpload.
        if (o == null || PendingUpload.class != o.getClass()) return false;

        PendingUpload that = (PendingUpload) o;

        if (itemId != that.itemId) return false;
        if (refreshableId != that.refreshableId) return false;
        if (date != that.date) return false;
        if (isManual != that.isManual) return false;
        if (isForced != that.isForced) return false;
        if (isLargeItem != that.isLargeItem) return false;
        if (isLowPriority != that.isLowPriority) return false;
        if (isFailed != that.isFailed) return false;
        if (isServerFull != that.isServerFull) return false;
        if (isPauseForced != that.isPauseForced) return false;
        if (isMandatoryEmailNotSet != that.isMandatoryEmailNotSet) return false;
        if (isTermsAndConditionNotAccepted != that.isTermsAndConditionNotAccepted) return false;
        // Null media types equal each other and differ from any non-null type.
        return mediaType != null ? mediaType.equals(that.mediaType) : that.mediaType == null;

    }

    @Override
    public boolean isTermsNotAccepted() {
        return isTermsAndConditionNotAccepted;
    }

    @Override
    public void setFailed(boolean failed) {
        this.isFailed = failed;
    }

    @Override
    public void setMandatoryEmailNotSet(boolean val) {
        this.isMandatoryEmailNotSet = val;
    }

    /**
     * Combines the same thirteen fields as equals, so equal records hash alike; the field order
     * differs from equals, which does not affect that. Because every field counts, changing any
     * setter value after putting a record in a hash set or map changes its hash.
     */
    @Override
    public int hashCode() {
        // A long is folded by xor-ing its high half into its low half: itemId 4294967297 (2^32 +
        // 1) gives (int)(4294967297 ^ 1) = 0. Each later term multiplies the running result by 31
        // before adding.
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        result = 31 * result + (isManual ? 1 : 0);
        result = 31 * result + (isForced ? 1 : 0);
        result = 31 * result + (isLargeItem ? 1 : 0);
        result = 31 * result + (isLowPriority ? 1 : 0);
        result = 31 * result + (isFailed ? 1 : 0);
        result = 31 * result + (isServerFull ? 1 : 0);
        result = 31 * result + (isPauseForced ? 1 : 0);
        result = 31 * result + (isMandatoryEmailNotSet ? 1 : 0);
        result = 31 * result + (isTermsAndConditionNotAccepted ? 1 : 0);
        return result;
    }

    @Override
    public boolean isMandatoryEmailNotSet() {
        return isMandatoryEmailNotSet;
    }

    public long getDate() {
        return date;
    }

    public long getItemId() {
        return itemId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public int getRefreshableId() {
        return refreshableId;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public boolean isLargeItem() {
        return isLargeItem;
    }

    public boolean isLowPriority() {
        return isLowPriority;
    }

    public boolean isManual() {
        return isManual;
    }

    public boolean hasServerFull() {
        return isServerFull;
    }

    public void setForced(boolean forced) {
        isForced = forced;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Lists every field; mediaType is printed in quotes, and as 'null' when unset.
     */
    @Override
    public String toString() {
        return "PendingUpload{" +
                "itemId=" + itemId +
                ", refreshableId=" + refreshableId +
                ", date=" + date +
                ", mediaType='" + mediaType + '\'' +
                ", isManual=" + isManual +
                ", isForced=" + isForced +
                ", isLargeItem=" + isLargeItem +
                ", isLowPriority=" + isLowPriority +
                ", isFailed=" + isFailed +
                ", isServerFull=" + isServerFull +
                ", isPauseForced=" + isPauseForced +
                ", isMandatoryEmailNotSet=" + isMandatoryEmailNotSet +
                ", isTermsAndConditionNotAccepted=" + isTermsAndConditionNotAccepted +
                '}';
    }

    public void setPauseForced(boolean pauseForced) {
        isPauseForced = pauseForced;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setLargeItem(boolean largeItem) {
        isLargeItem = largeItem;
    }

    public void setLowPriority(boolean lowPriority) {
        isLowPriority = lowPriority;
    }

    public void setManual(boolean manual) {
        isManual = manual;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
