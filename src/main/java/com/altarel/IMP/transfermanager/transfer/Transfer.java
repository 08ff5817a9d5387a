package com.altarel.IMP.transfermanager.transfer;

import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.util.HashMap;
import java.util.List;

import common.EventBus;

/**
 * One media item moving from its device (the source) to another device (the destination), queued
 * and run by the TransferManager; its tasks report position and completion. Each change of state
 * is posted as "transfer.state.change". States: 0 new, 1 queued, 2 paused, 3 running,
 * 4 completed, 5 canceled, 6 failed.
 */
public class Transfer {

    public enum RequestType {
        DOWNLOAD, DOWNLOAD_PHOTO, DOWNLOAD_CLOUD_MP4, UPLOAD
    }

    public static final int STATE_NEW = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_RUNNING = 3;
    public static final int STATE_COMPLETED = 4;
    public static final int STATE_CANCELED = 5;
    public static final int STATE_FAILED = 6;

    /** Delay before a failed transfer is tried again. */
    private static final long RETRY_DELAY_MS = 5000;

    private final Device source;
    private final Device destination;
    private final MediaItem item;
    private final RequestType requestType;
    private final HelixVideoTranscoder.Profile profile;
    private final int flags;
    private int state = STATE_NEW;
    private boolean allowedToRun = true;
    private boolean restartNeeded;
    private boolean started;
    private long earliestStartTime;
    private long position;
    private long bytesTransferred;
    private long startTime;
    private long rateTime;
    private long rateBytes;
    private float currentRate = -1;
    private List<String> options;
    private String label;
    private URL url;
    private HashMap<String, String> headers;

    private Transfer(Device destination, MediaItem item, HelixVideoTranscoder.Profile profile, int flags) {
        this.source = item.getDevice();
        this.destination = destination;
        this.item = item;
        this.profile = profile;
        this.flags = flags;
        this.requestType = source != null && (destination.getType() & 0x8403) != 0
                ? Device.requestTypeFor(source.getType(), flags) : RequestType.UPLOAD;
    }

    /** A transfer of the item to the destination, or null when the item is on no device. */
    public static Transfer create(Device destination, MediaItem item, HelixVideoTranscoder.Profile profile, int flags) {
        if (item == null || item.getDevice() == null) {
            return null;
        }
        return new Transfer(destination, item, profile, flags);
    }

    public Device getSource() {
        return source;
    }

    public Device getDestination() {
        return destination;
    }

    public int getSourceType() {
        return source.getType();
    }

    public int getDestinationType() {
        return destination.getType();
    }

    public String getDestinationId() {
        return destination.getDeviceId();
    }

    /** The device an upload goes to. */
    public String getDeviceId() {
        return destination.getDeviceId();
    }

    /** The device a download comes from. */
    public String getTargetDeviceId() {
        return source.getDeviceId();
    }

    public String getTransferGroupID() {
        return destination.getDeviceId();
    }

    public String getDisplayGroupName() {
        return destination.getDisplayName();
    }

    /** A transfer reads its source and writes its destination. */
    public int getDeviceUsage() {
        return 3;
    }

    public MediaItem getMediaItem() {
        return item;
    }

    public MediaEntity getMediaEntity() {
        return item;
    }

    /**
     * The item the destination holds once the transfer is done: a transfer fills in the library
     * item's own copy, so it is the transferred item itself.
     */
    public MediaItem getTargetItem() {
        return item;
    }



    /** Transfers the user asked for (flags 0x20 / 0x100) come first. */
    public int getPriority() {
        return (flags & 288) != 0 ? 1 : 2;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }


    public synchronized int getState() {
        return state;
    }

    public void setState(int state) {
        synchronized (this) {
            if (this.state == state) {
                return;
            }
            this.state = state;
        }
        EventBus.getInstance().post("transfer.state.change", this, this);
    }

    public boolean isVisible() {
        return true;
    }

    public synchronized boolean isInProgress() {
        return state == STATE_RUNNING;
    }

    public synchronized boolean isReady() {
        return allowedToRun && (state == STATE_NEW || state == STATE_QUEUED);
    }

    public synchronized boolean isResumable() {
        return started && position > 0 && !restartNeeded;
    }

    public synchronized boolean needsRestart() {
        return restartNeeded;
    }

    public synchronized long getEarliestStartTime() {
        return earliestStartTime;
    }

    public synchronized void setAllowedToRun(boolean allowed) {
        allowedToRun = allowed;
    }

    public void onQueued() {
        setState(STATE_QUEUED);
    }

    public synchronized void markForRestart() {
        restartNeeded = true;
    }

    public void start() {
        synchronized (this) {
            started = true;
            startTime = SystemClock.elapsedRealtime();
        }
        setState(STATE_RUNNING);
    }

    public void restart() {
        synchronized (this) {
            restartNeeded = false;
            position = 0;
            bytesTransferred = 0;
        }
        start();
    }

    public void resume() {
        setState(STATE_RUNNING);
    }

    public void pause() {
        setState(STATE_PAUSED);
    }

    public void unpause() {
        if (getState() == STATE_PAUSED) {
            setState(STATE_QUEUED);
        }
    }

    public void stop() {
        setState(STATE_PAUSED);
    }

    public void cancel() {
        setState(STATE_CANCELED);
    }

    public void markDone() {
        setState(STATE_COMPLETED);
    }

    /** Queues the failed transfer again, to start after a delay. */
    public void retry() {
        synchronized (this) {
            earliestStartTime = SystemClock.elapsedRealtime() + RETRY_DELAY_MS;
            restartNeeded = true;
            allowedToRun = true;
        }
        setState(STATE_QUEUED);
    }

    public synchronized long getPosition() {
        return position;
    }

    public synchronized void setPosition(long position) {
        this.position = position;
    }


    public synchronized void setBytesTransferred(long bytes) {
        long now = SystemClock.elapsedRealtime();
        if (rateTime > 0 && now > rateTime) {
            currentRate = (bytes - rateBytes) * 1000f / (now - rateTime);
        }
        rateTime = now;
        rateBytes = bytes;
        bytesTransferred = bytes;
    }

    /** Share moved so far, 0 to 1: bytes transferred over the size the task set as position. */
    public synchronized float getProgress() {
        return position > 0 ? Math.min(1f, bytesTransferred / (float) position) : 0f;
    }

    public boolean isActive() {
        return isInProgress();
    }

    /** Bytes per second since the start. */
    public synchronized boolean hasAverageRate() {
        return startTime > 0 && bytesTransferred > 0 && SystemClock.elapsedRealtime() > startTime;
    }

    public synchronized float getAverageRate() {
        return bytesTransferred * 1000f / Math.max(1, SystemClock.elapsedRealtime() - startTime);
    }

    /** Bytes per second between the last two reports of bytes transferred. */
    public synchronized boolean hasCurrentRate() {
        return currentRate >= 0;
    }

    public synchronized float getCurrentRate() {
        return currentRate;
    }

    /** Seconds left at the average rate. */
    public synchronized int getRemainingSeconds() {
        float rate = getAverageRate();
        return rate > 0 ? (int) (Math.max(0, position - bytesTransferred) / rate) : 0;
    }

    /** What the transfer is for: the flags it was made with. */
    public int getPurpose() {
        return flags;
    }

    public int getPurposeFlags() {
        return flags;
    }

    /** The kind of content moved: its item's media type. */
    public int getContentFlags() {
        return item.getMediaType();
    }

    /** A transfer has no processing stage of its own (0). */
    public int getProcessingState() {
        return 0;
    }

    /** What a download task fetches: its label, source URL and request headers. */
    public synchronized void setDownloadInfo(String label, URL url, HashMap<String, String> headers) {
        this.label = label;
        this.url = url;
        this.headers = headers;
    }

    /** What an upload task sends: its label, target URL and request headers. */
    public synchronized void configure(String label, URL url, HashMap<String, String> headers) {
        this.label = label;
        this.url = url;
        this.headers = headers;
    }

    @Override
    public String toString() {
        return "<transfer " + item.getPersistentID() + " -> " + destination.getDeviceId() + ", state " + state + ">";
    }

    /** The kind of request: its RequestType's position (0 download, 1 photo download, 2 cloud MP4, 3 upload). */
    public int getType() {
        return requestType.ordinal();
    }

    /** The name the transfer is shown under: its item's title. */
    public String getName() {
        return item.getTitle();
    }

    public int getFlags() {
        return flags;
    }
}
