/*
 * Runs one blocking transcode call per task and keeps the task in a static list meanwhile, so
 * cancelAll on another thread can reach every task that is mid-call. Results come back through
 * getState and getError after transcode returns: a failed state becomes a stored exception rather
 * than a thrown one, while cancellation is thrown as InterruptedException.
 */
package com.altarel.IMP.realtimes;

import com.altarel.transcoder.HelixVideoTranscoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transcodes a scene of a video (range) into target at the export profile, with the SDK's
 * transcoder, on the calling thread. cancelAll stops every running task.
 */
public class TranscodeTask {

    public interface TranscodeListener {
        void onProgress(TranscodeTask task, float pct);
    }

    /**
     * Tasks currently inside transcode; every access locks this list, and the finally block
     * removes the task even when the call throws.
     */
    private static final List<TranscodeTask> running = new ArrayList<>();

    private final File source;
    private final File target;
    private final HelixVideoTranscoder.Profile profile;
    private final HelixVideoTranscoder.TimeRange range;
    private final Object region;
    private final TranscodeListener listener;
    private final HelixVideoTranscoder transcoder = new HelixVideoTranscoder();
    /**
     * Volatile because cancelAll writes it from another thread while transcode is blocked.
     */
    private volatile boolean cancelled;
    private HelixVideoTranscoder.State state;
    private Exception error;

    public TranscodeTask(File source, File target, HelixVideoTranscoder.Profile profile,
                         HelixVideoTranscoder.TimeRange range, Object region, TranscodeListener listener) {
        this.source = source;
        this.target = target;
        this.profile = profile;
        this.range = range;
        this.region = region;
        this.listener = listener;
    }

    public void transcode() throws InterruptedException {
        synchronized (running) {
            running.add(this);
        }
        try {
            state = transcoder.transcode(source.getAbsolutePath(), target.getAbsolutePath(), profile, range);
            // Checked after the blocking call returns, so a cancelled run throws whatever state
            // came back and never reaches the listener.
            if (cancelled) {
                throw new InterruptedException("Transcoding cancelled");
            }
            if (state == HelixVideoTranscoder.State.STATE_FAILED) {
                error = new com.altarel.transcoder.TranscodingException(state);
            }
            if (listener != null) {
                // Only the final value 1 is reported, and it is sent for a failed state too.
                listener.onProgress(this, 1);
            }
        } finally {
            synchronized (running) {
                running.remove(this);
            }
        }
    }

    public HelixVideoTranscoder.State getState() {
        return state;
    }

    public Exception getError() {
        return error;
    }

    public static void cancelAll() {
        synchronized (running) {
            for (TranscodeTask task : running) {
                task.cancelled = true;
                task.transcoder.cancel();
            }
        }
    }
}
