/*
 * Mutable record for one queued download: the item id and refreshable id that key it in the
 * database, a date, a raw media type, an optional target directory, and seven boolean flags.
 * PendingDownloadDaoImpl fills it through the setters when reading rows and reads it through the
 * getters when binding writes, and PendingDownloadFactory builds new ones. Of the UploadState
 * hooks, the device-full ones map onto isDeviceFull, while the retry and resume ones keep nothing
 * and report false.
 */
package app.download;

import app.transfer.UploadState;

public class PendingDownload implements UploadState {
    /**
     * Paired with refreshableId, this is the key the store matches on for lookup, update and
     * delete.
     */
    private long itemId;

    private int refreshableId;

    /**
     * findNext sorts newest first by this value once the earlier sort keys tie; the factory takes
     * it from the record's creation_date field.
     */
    private long date;

    /**
     * findNext ranks picture, video, audio and file in that order; any other value, null included,
     * ranks ahead of all four.
     */
    private String mediaType;

    private String forcedDirectory;

    private boolean isManual;

    private boolean isForced;

    /**
     * Set by the factory when the item's size exceeds the bandwidth-saver limit; findNext can
     * filter on it.
     */
    private boolean isLargeItem;

    private boolean isLowPriority;

    /**
     * Rows with this set are skipped by findNext until resetFailedFlags clears them in the table.
     */
    private boolean isFailed;

    private boolean isDeviceFull;

    private boolean isPauseForced;

    public void setLowPriority(boolean lowPriority) {
        isLowPriority = lowPriority;
    }


    public void setManual(boolean manual) {
        isManual = manual;
    }


    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }


    public void setRefreshableId(int refreshableId) {
        this.refreshableId = refreshableId;
    }

    @Override
    public void updateDeviceFull(boolean val) {
        setDeviceFull(val);
    }

    @Override
    public boolean checkDeviceFull() {
        return isDeviceFull();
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
    public void setRetryable(boolean retryable) {

    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public void setResumable(boolean resumable) {

    }

    @Override
    public boolean isResumable() {
        return false;
    }

    /**
     * Compares by exact class and every field, flags included, so two objects for the same stored
     * row stop being equal once one has, say, isFailed flipped; observeAll's distinctUntilChanged
     * relies on this comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PendingDownload.class != o.getClass()) return false;

        PendingDownload that = (PendingDownload) o;

        if (itemId != that.itemId) return false;
        if (refreshableId != that.refreshableId) return false;
        if (date != that.date) return false;
        if (isManual != that.isManual) return false;
        if (isForced != that.isForced) return false;
        if (isLargeItem != that.isLargeItem) return false;
        if (isLowPriority != that.isLowPriority) return false;
        if (isFailed != that.isFailed) return false;
        if (isDeviceFull != that.isDeviceFull) return false;
        if (isPauseForced != that.isPauseForced) return false;
        if (mediaType != null ? !mediaType.equals(that.mediaType) : that.mediaType != null)
            return false;
        return forcedDirectory != null ? forcedDirectory.equals(that.forcedDirectory) : that.forcedDirectory == null;

    }

    @Override
    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    /**
     * Mixes the same twelve fields as equals with the usual multiply-by-31 scheme; each long folds
     * its high half into its low half, e.g. itemId 0x100000005 becomes 0x100000004 and then int 4.
     * Because every hashed field is mutable, changing one while the object sits in a hash-based
     * collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        int result = (int) (itemId ^ (itemId >>> 32));
        result = 31 * result + refreshableId;
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (mediaType != null ? mediaType.hashCode() : 0);
        result = 31 * result + (forcedDirectory != null ? forcedDirectory.hashCode() : 0);
        result = 31 * result + (isManual ? 1 : 0);
        result = 31 * result + (isForced ? 1 : 0);
        result = 31 * result + (isLargeItem ? 1 : 0);
        result = 31 * result + (isLowPriority ? 1 : 0);
        result = 31 * result + (isFailed ? 1 : 0);
        result = 31 * result + (isDeviceFull ? 1 : 0);
        result = 31 * result + (isPauseForced ? 1 : 0);
        return result;
    }

    public long getDate() {
        return date;
    }

    public String getForcedDirectory() {
        return forcedDirectory;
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

    public boolean isDeviceFull() {
        return isDeviceFull;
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
    public void setForced(boolean forced) {
        isForced = forced;
    }


    public void setDate(long date) {
        this.date = date;
    }

    public void setDeviceFull(boolean deviceFull) {
        isDeviceFull = deviceFull;
    }

    public void setForcedDirectory(String forcedDirectory) {
        this.forcedDirectory = forcedDirectory;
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

    @Override
    public String toString() {
        return "PendingDownload{" +
                "itemId=" + itemId +
                ", refreshableId=" + refreshableId +
                ", date=" + date +
                ", mediaType='" + mediaType + '\'' +
                ", forcedDirectory='" + forcedDirectory + '\'' +
                ", isManual=" + isManual +
                ", isForced=" + isForced +
                ", isLargeItem=" + isLargeItem +
                ", isLowPriority=" + isLowPriority +
                ", isFailed=" + isFailed +
                ", isDeviceFull=" + isDeviceFull +
                ", isPauseForced=" + isPauseForced +
                '}';
    }
}
