package app.media4;

import android.os.SystemClock;

import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.URL;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.log.AlertPresenter;
import logging.Logger;

/**
 * Position, pause, start and completion go to the attached Transfer when one is set. Without one, the task
 * keeps its own position in startTime.
 */
public abstract class TransferTask implements Runnable {

    // the task name, used as log prefix
    protected String name;

    protected String label;

    // the original source url
    protected URL sourceUrl;

    // a fallback url, if the original fails
    protected URL fallbackUrl;

    // the starting offset, default is 0
    protected long startOffset;

    // the position used when there is no transfer
    protected long startTime;

    // the progress percentage
    protected float progress;

    // the total size
    protected long totalSize;

    // total number of attempts
    protected int attempts;

    // extra headers to be added to the connection
    protected HashMap<String, String> headers;

    // the managed state
    protected int state = -1;

    // the transfer listener
    protected TransferListener listener = null;

    protected int priority = 1;

    protected String withPrefix(String s) {
        return getName() + ": "  + s;
    }

    /**
     * 5 is the state isDone checks and 2 the one isFailed checks. A new task starts at -1. The
     * attached transfer is done too.
     */
    public void markDone() {
        state = 5;
        if (transfer != null)
            transfer.markDone();
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    // set the transfer position
    public void setPosition(long y) {
        // Stored as well as forwarded, so getPosition has a value before a transfer is attached.
        this.startTime = y;
        if (transfer != null)
            transfer.setPosition(y);
    }

    protected Transfer transfer;
    public void setTransfer(Transfer transfer) {
        this.transfer = transfer;
    }

    public void setSourceUrl(URL sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public void addHeader(String key, String value) {
        // The map is created on the first header; repeating a key overwrites its value.
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(key, value);
    }

    protected void applyHeaders(HashMap<String, String> headers, URLConnection connection) {
        if (headers != null) {
            Set<Map.Entry<String, String>> entrySet = headers.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // addRequestProperty appends rather than replaces, and must run before the
                // connection is opened.
                connection.addRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public void setListener(TransferListener l) {
        listener = l;
    }

    public void pause() {
        if (transfer != null)
            transfer.pause();
    }

    // set the transfer start offset
    public void setStartOffset(long y) {
        startOffset = y;
    }

   // set the fallback url, in case the initial one fails
    public void setFallbackUrl(URL url) {
        fallbackUrl = url;
    }

    public long getDownloadedBytes() {
        // Counts only bytes since the start offset; e.g. offset 1000 and position 5000 give 4000.
        return getPosition() - startOffset;
    }

    // set the current state
    public void setState(int state) {
        this.state = state;
    }

    public long getPosition() {
        if (transfer != null) {
            return transfer.getPosition();
        } else {
            return startTime;
        }
    }

    public int getAttempts() {
        return attempts;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public float getProgress() {
        return progress;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public URL getFallbackUrl() {
        return fallbackUrl;
    }

    public String getName() {
        return name;
    }

    public boolean isDone() {
        return state == 5;
    }

    public boolean isFailed() {
        return state == 2;
    }

    public void start() {
        SystemClock.elapsedRealtime();
        String allocationMessage = AlertPresenter.currentMessage();
        Logger.info("RP-Transfer", allocationMessage);
        // Without a transfer, start only logs.
        if (transfer != null) {
            transfer.start();
        }
    }

    protected void configure(int priority) {

    }

    protected TransferTask() {
        // configure runs from the base constructor, so an override executes before subclass fields
        // are initialised.
        configure(5);
    }
}
