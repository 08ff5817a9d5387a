package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.view.Surface;

import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.compositor.ClipTrack;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;

import audio.playback.CompletionListener;
import audio.playback.ErrorListener;
import audio.playback.PlaybackControl;
import audio.playback.PositionListener;
import audio.playback.PreparedListener;
import audio.playback.SeekListener;

import logging.Logger;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * VisualExtractor wraps photo and video decoding in order to share code where possible (both produce frames, have similar state).<p />
 * * For video:
 * <ul>
 * <li>Decodes video (using MediaCodec) onto the SurfaceTexture received from the renderer.</li>
 * <li>Notifies the frame listener when a decoded frame is ready to be read.</li>
 * <li>Synchronizes presentation time of video frames with the timeline time base.</li>
 * </ul>
 * <p />
 * * For photo:
 * <ul>
 * <li>Periodically notifies the frame listener that the photo frame should be read again.</li>
 * </ul>
 */
public class VisualExtractor implements Runnable, PlaybackControl, SurfaceTexture.OnFrameAvailableListener, PositionListener,
        PhotoExtractor.TextureReadyListener {
    private static final String TAG = "RP-RT-Engine";
    private final ClipTrack timeline;
    private String tag;
    private boolean prepared;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    /**
     * Set by stopPlayback and cleared by start; the loops poll it.
     */
    private volatile boolean stopRequested;
    private int videoTrackIndex;
    private float playbackRate;
    /**
     * µs added to scaled source stamps to place them on the timeline.
     */
    private long timeOffset;
    private SurfaceTexture surfaceTexture;
    /**
     * -1 when no long seek is pending; otherwise the timeline target in ms.
     */
    private int pendingSeekMs;
    private volatile boolean seeking;
    private Activity activity;
    private MediaProducerWrapper producerWrapper;
    private volatile boolean preparing;
    // Synchronization helper objects
    private final Object stateLock = new Object();
    private final Object frameLock = new Object();
    // Listeners
    private boolean allowHighResolution;
    private ErrorListener errorListener;
    private SeekListener seekListener;
    private PreparedListener preparedListener;
    private FrameListener frameListener;

    // Photo
    private PhotoExtractor photoExtractor;
    // Processing control data
    private RenderHandler mediaSink;
    private HelixVideoTranscoder.Profile profile;
    private VisualTrackSection currentSection;
    private int photoDurationMs;
    private VisualTrackSection lastSection;
    private volatile boolean started;
    private VisualTrackSection.MediaType mediaType;
    private volatile boolean paused;
    private Thread photoThread;
    private Thread videoThread;
    // If <> -1, decoded frames up to this stamp are not rendered
    private int silentSeekUntil = -1;
    /**
     * Timeline position in µs; -1 until the first update or after a new prepare.
     */
    private volatile long currentTime;
    /**
     * Next draw time in µs on the timeline, as reported by onPosition.
     */
    private volatile long nextFrameTime;
    private volatile long lastPhotoTimestamp;
    private long photoIntervalUs;
    private long outputWaitMs;
    /**
     * Set by onPosition under frameLock and reset by the loops after each frame.
     */
    private volatile boolean outputConsumed;
    // Reused for every decoded frame
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    // Idle state management, allows clients to wait for the engine to fully stop
    private volatile boolean idle;

    /**
     * Default constructor for VisualExtractor (video + photos)
     */
    public VisualExtractor(long photoIntervalUs, long outputWaitMs, RenderHandler mediaSink, ClipTrack timeline,
                           EglWindowSurface windowSurface, SurfaceTexture surfaceTexture, FrameListener listener,
                           HelixVideoTranscoder.Profile profile, String tag, Activity activity) {
        this.activity = activity;
        this.photoIntervalUs = photoIntervalUs;
        this.outputWaitMs = outputWaitMs;
        this.surfaceTexture = surfaceTexture;
        this.preparing = false;
        this.prepared = false;
        this.frameListener = listener;
        this.timeline = timeline;
        this.profile = profile;
        producerWrapper = new MediaProducerWrapper(this);

        synchronized (stateLock) {
            // idle starts true, so awaitStopped returns at once before any loop has run.
            idle = true;
        }
        timeOffset = 0;
        this.mediaSink = mediaSink;
        currentTime = -1;
        this.tag = tag;
        pendingSeekMs = -1;
        seeking = false;
        if (photoExtractor == null)
            photoExtractor = new PhotoExtractor(profile.getWidth(), profile.getHeight(), this);
        photoExtractor.preallocateBitmap(timeline, profile.getWidth(), profile.getHeight());
    }


    /**
     * Starts async preparing the extractor. When done it calls extractor.onPrepared() callback with prepared state status (ready to start?)
     */
    private void prepareAsync(final boolean seekStartup) {
        Logger.debug(TAG, "VE" + tag + " Async preparation starting...");
        // Wait for a previous preparation (or seek) to complete; on timeout go on anyway
        long startWaitTs = System.currentTimeMillis();
        // A prepare started by a long seek passes seekStartup, so it does not wait on the seeking
        // flag its own seek set. Interrupts do not end this wait; only completion or the 2500 ms
        // limit does.
        while (preparing || (seeking && !seekStartup)) {
            Logger.warn(TAG, "VE" + tag + " (PrepareAsync) Waiting for previous preparation/seek to complete in order to start new...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - startWaitTs) > 2500) {
                    Logger.error(TAG, "VE: Error while preparing extractor: previous prepare wait timeout");
                    break;
                }
            } catch (InterruptedException ignored) {
            }
        }
        // preparing is set before the worker starts, so seekTo, stopPlayback and later prepares
        // wait for it. finishPrepare clears it.
        this.preparing = true;
        this.prepared = false;
        this.currentTime = -1;


        // Delegate async preparing of the engine (video or picture) to a worker thread
        Thread preparationThread = new Thread("VisualExtractor prepare " + tag) {
            public void run() {
                try {
                    if (mediaType == VisualTrackSection.MediaType.video) {
                        prepareVideo(currentSection);
                    } else if (mediaType == VisualTrackSection.MediaType.photo) {
                        preparePhoto(currentSection);
                    } else {
                        preparing = false;
                    }
                } catch (Throwable e) {
                    Logger.exception(TAG, "VE" + tag + " Error occured preparing playback section: ", e);
                    preparing = false;
                    e.printStackTrace();
                    // Error code -4010 carries the current position in ms, as do the other
                    // position arguments derived from currentTime.
                    if (errorListener != null) errorListener.onError(producerWrapper, -4010, (int) (currentTime / 1000));
                }
            }
        };
        preparationThread.start();
    }

    /**
     * Seeks this extractor to the given timeline position; within the current section it seeks in place,
     * otherwise the section at that position is selected and prepared.
     *
     * @param timeMs the actual timeline position originally requested by the user
     */
    private void seekInternal(int timeMs) {
        TrackSection targetSection = timeline.getSectionAt(timeMs);
        // Sections are compared by identity, so only the very same section object counts as a
        // short seek.
        if (targetSection == currentSection && currentSection != null) {
            // Seek is within the current section: no decoder switch needed
            int within = timeMs - currentSection.getStartTime(); // current seek timestamp within current section
            int sectionOffset = currentSection.getSourceOffset();
            Logger.debug(TAG, "VE" + tag + " Seeking in current section (offset=" + sectionOffset + ") to (within=" + within + ")");

            // An empty section is handled like a photo: only the photo timing restarts.
            if (currentSection.isPhoto() || currentSection.isEmpty()) {
                seekPhotoTo(sectionOffset + within);
            } else if (currentSection.isVideo()) {
                seekVideoTo(sectionOffset + within);
            } else {
                throw new RuntimeException("Cannot handle visual section of unknown type");
            }
            // When a long seek is pending, finishSeek called this method and sends the single
            // completion itself.
            if (pendingSeekMs == -1) {
                Logger.debug(TAG, "VE" + tag + " Seek(short) complete to " + timeMs);
                notifySeekComplete();
            }
        } else {
            // Seek is outside current section; the section at the target position has to be selected and prepared
            if (pendingSeekMs == -1) {
                // Clearing the section sends selectSection into its no-current-section branch,
                // which prepares the target section.
                mediaType = VisualTrackSection.MediaType.unknown;
                currentSection = null;
                // pendingSeekMs must be set before selectSection. The prepare path checks it to
                // call finishSeek, and it marks the prepare as not being a playlist start.
                pendingSeekMs = timeMs;
                // true lets prepareAsync proceed although seekTo has already set seeking.
                selectSection(timeMs, true);
            } else if (targetSection != null) {
                // A previous long seek has not completed yet
                Logger.error(TAG, "VE" + tag + " Error while seeking on visualExtractor! CurrentExtractorTime=" + currentTime + " seekTo=" + timeMs);
                // A second long seek while one is pending is dropped with -4009, and the seek
                // state is reset. If the target has no section, nothing happens.
                if (errorListener != null)
                    errorListener.onError(producerWrapper, -4009, (int) (lastPhotoTimestamp / 1000));
                pendingSeekMs = -1;
                notifySeekComplete(); // attempt to resume
            }
        }
    }

    /**
     * Seeks within a photo section: restarts the photo frame timing
     */
    private void seekPhotoTo(int withinMs) {
        resetPhotoTimestamp();
    }



    private void stopPlayback(boolean hardKill) {
        Logger.info(TAG, "VE" + tag + " Stop requested");
        long startTime = System.currentTimeMillis();

        // Wait for a running prepare to complete before stopping
        while (this.preparing) {
            Logger.warn(TAG, "VE" + tag + " Delaying stop until previous prepare completes...");
            try {
                Thread.sleep(50);
                // After 1000 ms the stop is abandoned with -4014, and stopRequested is not set.
                if (Math.abs(System.currentTimeMillis() - startTime) > 1000) {
                    Logger.error(TAG, "VE" + tag + " Error while stopping extractor: previous prepare wait timeout");
                    if (errorListener != null) errorListener.onError(producerWrapper, -4014, -1L);
                    return;
                }

            } catch (InterruptedException ignored) {
            }
        }

        // Interrupt both loops in case they're blocked
        if (hardKill) {
            // Interrupting breaks the loops out of their sleep and frameLock waits at once.
            if (photoThread != null) photoThread.interrupt();
            if (videoThread != null) videoThread.interrupt();

        }

        // selectSection calls this while already holding stateLock; the lock is reentrant.
        synchronized (stateLock) {
            stopRequested = true;
        }

        // Unblock the loop to finish
        if (currentSection != null && currentSection.getMediaType() == VisualTrackSection.MediaType.photo)
            mediaSink.requestSeekFrame(photoDurationMs);

    }
    /**
     * Complete the seeking operation to pendingSeekMs value
     */
    private void finishSeek() {
        // The section is current by now, so this takes the short path. Because pendingSeekMs is
        // still set, it does not notify on its own.
        seekInternal(pendingSeekMs);
        // Clearing paused lets the loops run after the seek.
        paused = false;
        Logger.debug(TAG, "VE" + tag + " Seek(long) complete to " + pendingSeekMs);
        // Reset before notifying, so a listener starting a new seek sees no pending seek.
        pendingSeekMs = -1;
        notifySeekComplete();
    }
    /**
     * Video processing loop (video only)
     * <ul>
     * <li>Decodes video frames and notifies the frame listener when a frame is ready</li>
     * <li>Ends at the end of the video, or when stopped or paused</li>
     * <li>Runs on the video thread; the extractor and decoder must be configured</li>
     * </ul>
     */
    private void videoLoop() {
        final int TIMEOUT_USEC = 2000;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

        boolean outputDone = false;
        boolean inputDone = false;
        long startWhen = -1;

        // Cleared on every start; set again only when this run reaches end of stream.
        lastSection = null;
        synchronized (stateLock) {
            idle = false;
        }

        while (!outputDone) {
            // Checked once per iteration. Whether the decoder and extractor survive depends on
            // paused, in run's finally block.
            if (stopRequested || paused) {
                Logger.debug(TAG, "VE" + tag + " Stopping/pausing video play.");
                break;
            }

            // Feed more data to the decoder.
            if (!inputDone) {
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (startWhen == -1){
                        startWhen = System.nanoTime();
                    }

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    // Read the sample data into the ByteBuffer.  This neither respects nor
                    // updates inputBuf's position, limit, etc.
                    inputBuf.rewind();
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0) {
                        // A negative sample size means the extractor is exhausted, so end of
                        // stream is queued once and no more input is fed.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // A sample from another track is only logged and is still queued.
                        if (extractor.getSampleTrackIndex() != videoTrackIndex) {
                            Logger.warn(TAG, "VE" + tag + " WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
                        }

                        long presentationTimeUs = extractor.getSampleTime();

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);
                        extractor.advance();
                    }
                }
            }
            if (!outputDone) {
                int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // nothing to do, output goes to the surface
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                } else if (decoderStatus < 0) {
                    Logger.error(TAG, "VE" + tag + " Unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                    // Unknown negative statuses are reported with -4008, passing the status in the
                    // position slot. The loop keeps going.
                    if (errorListener != null) errorListener.onError(producerWrapper, -4008, decoderStatus);
                } else {

                    // startWhen is -1 before any input, a nanoTime stamp after the first input,
                    // and 0 once the first output has been logged. The startup lag is therefore
                    // logged only once per loop.
                    if (startWhen != 0) {
                        long endWhen = System.nanoTime();
                        double diffMs = (endWhen - startWhen)/1000000.0;
                        Logger.debug(TAG, "VE" + tag + " startup lag " + diffMs + " ms" );
                        startWhen = 0;
                    }
                    // lastSection records the section that played to its end, so hasNewSection can
                    // tell a finished section from a new one.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        lastSection = currentSection;
                        outputDone = true;
                    }

                    // Empty output buffers carry no picture and are never rendered.
                    boolean doRender = (bufferInfo.size != 0);

                    // Frame position on the decoder's time base and on the timeline
                    long uncompensatedPosition = bufferInfo.presentationTimeUs;
                    // Maps the source time stamp onto the timeline in µs. With source offset 3000
                    // ms and section start 10000 ms, timeOffset is -3,000,000 + 10,000,000 =
                    // 7,000,000. At rate 1, the frame at 3,500,000 µs lands at 10,500,000.
                    long compensatedPosition = (long) (uncompensatedPosition * playbackRate + timeOffset);

                    // Frames decoded from the keyframe up to the seek target are not rendered
                    if ((silentSeekUntil != -1) && (uncompensatedPosition <= silentSeekUntil * 1000L)) {
                        Logger.debug(TAG, "VE" + tag + " Silent seeking from I-frame at " + compensatedPosition / 1000);
                        doRender = false;
                    } else {
                        // The first frame past the threshold ends silent seeking for good, until
                        // the next seekVideoTo.
                        silentSeekUntil = -1;
                        // Standard frame skipping
                        if (compensatedPosition < (nextFrameTime - 33000)) {
                            Logger.warn(TAG, "VE" + tag + "  Skip surface drawing frame with timestamp:" + compensatedPosition / 1000 + " as next draw time is:" + nextFrameTime / 1000);
                            this.dispatchFrame( (long) (bufferInfo.presentationTimeUs * playbackRate + timeOffset), OutputStatus.sameFrame);
                            doRender = false;
                        }
                    }
                    // Rendering to the surface is what later triggers onFrameAvailable, which
                    // dispatches the frame to the listener.
                    decoder.releaseOutputBuffer(decoderStatus, doRender);

                    if (doRender) {
                        // Wait until the rendered frame is consumed
                        synchronized (frameLock) {
                            try {
                                if (!outputConsumed) frameLock.wait(outputWaitMs);
                            } catch (InterruptedException e) {
                                // pause and stop interrupt this thread; an interrupt ends the loop
                                // and clears the consumed flag.
                                outputConsumed = false;
                                return;
                            }
                            if (!outputConsumed) {
                                // A frame left unconsumed because of stop or pause ends the loop
                                // quietly, without an error.
                                if (stopRequested || paused) {
                                    return;
                                }
                                Logger.error(TAG, "VE" + tag + " Video Output NOT consumed with Timestamp: " + (bufferInfo.presentationTimeUs + timeOffset) / 1000);
                                if (errorListener != null) {
                                    // The listener's return value decides whether decoding goes on
                                    // after an unconsumed frame.
                                    boolean retry = errorListener.onError(producerWrapper, -4007, (int) ((bufferInfo.presentationTimeUs + timeOffset) / 1000));
                                    Logger.error(TAG, "VE" + tag + " Error handled (playback will try to continue): " + retry);
                                    if (!retry) {
                                        return;
                                    }
                                } else {
                                    Logger.error(TAG, "VE" + tag + " Error not handled. Stopping video playback. ");
                                    return;
                                }
                            }
                            // The flag is reset so the next frame must be confirmed again.
                            outputConsumed = false;
                        }
                    }
                }
            }
        }
    }


    /**
     * Processing photo/slide on a separate thread during playback
     */
    private void photoLoop() {
        // idle stays false while the loop runs. The finally block in the thread sets it back and
        // wakes awaitStopped.
        synchronized (stateLock) {
            idle = false;
        }
        // Starting one interval plus 1 µs below zero makes the first check pass at any position of
        // 0 or more. With an interval of 40,000 µs, -40,001 + 40,000 = -1.
        lastPhotoTimestamp = -photoIntervalUs - 1;
        // Poll the current position, emitting a frame every photoIntervalUs
        while (!stopRequested && !paused) {
            long currentExtractorPosition = currentTime;
            TrackSection section = currentSection;
            // Before the section starts (or without a section) the photo follows the current position
            if (section == null || (currentExtractorPosition/1000) < section.getStartTime()) {
                lastPhotoTimestamp = currentExtractorPosition;
            }

            if (lastPhotoTimestamp != currentExtractorPosition) {
                // A new photo frame is emitted once the position has moved at least one interval.
                // For example, after 1,000,000 µs with a 40,000 µs interval, the next frame comes
                // at 1,040,000 µs or later.
                if (currentExtractorPosition >= (lastPhotoTimestamp + photoIntervalUs)) {
                    lastPhotoTimestamp = currentExtractorPosition;
                    this.dispatchFrame(currentExtractorPosition, OutputStatus.newFrame);
                    synchronized (frameLock) {
                        try {
                            if (!outputConsumed) frameLock.wait(outputWaitMs);
                        } catch (InterruptedException e) {
                            outputConsumed = false;
                            return;
                        }
                        if (!outputConsumed) {
                            if (stopRequested || paused) {
                                Logger.debug(TAG, "VE" + tag + " Stopping/pausing photo play...");
                                return;
                            }
                            // lastPhotoTimestamp may be reset meanwhile by resetPhotoTimestamp. A
                            // gap of more than three intervals (120,000 µs at 40,000) is only
                            // logged as a stall; anything smaller is reported as -4001.
                            if (Math.abs(lastPhotoTimestamp - currentExtractorPosition)>3*photoIntervalUs) {
                                Logger.warn(TAG, "VE" + tag + " (Stalled) Photo Output NOT consumed with Timestamp: " + lastPhotoTimestamp);
                            } else {
                                Logger.error(TAG, "VE" + tag + " Photo Output NOT consumed with Timestamp: " + lastPhotoTimestamp);
                                if (errorListener != null) {
                                    errorListener.onError(producerWrapper, -4001, (int) (lastPhotoTimestamp / 1000));
                                }
                            }
                        }
                        // Reset so that each photo frame needs its own confirmation.
                        outputConsumed = false;
                    }
                    // Check for the next frame without sleeping
                    continue;
                }
            }

            try {
                // Polls the position every 5 ms. An interrupt from pause or stop ends the loop.
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
                break;
            }
        }
    }


    private void startPhotoThread() {
        // Start a new thread for dropping photo frames
        photoThread = new Thread("VisualExtractor photo " + tag) {
            public void run() {
                try {
                    photoLoop();
                } catch (Throwable e) {
                    Logger.exception(TAG, "VE" + tag + " Exception occured in photo loop: ", e);
                    if (errorListener != null) errorListener.onError(producerWrapper, -4012, (int) (currentTime / 1000));
                } finally {
                    // Announce the state change regardless of how the loop ended
                    synchronized (stateLock) {
                        Logger.info(TAG, "VE" + tag + " Stop photo completed");
                        idle = true;
                        stateLock.notifyAll();
                    }
                }
            }
        };
        photoThread.start();
    }

    /**
     * Falls back to showing the current section (or a new empty one) as a photo after a failure
     */
    private void fallbackToPhoto() {
        mediaType = VisualTrackSection.MediaType.photo;
        if (currentSection == null) {
            Logger.error(TAG, "VE Creating new empty section for missing current section!");
            // With no section at all, an empty photo section at profile size stands in, so the
            // photo path has something to show.
            currentSection = new PhotoTrackSection(Segment.EMPTY, null, 0, 0, profile.getWidth(), profile.getHeight());
        }
        currentSection.switchToPhoto();
        photoExtractor.createEmptyBitmap(profile.getWidth(), profile.getHeight());
        // The empty bitmap is handed to the renderer like a loaded photo.
        mediaSink.requestExtractPhoto(photoExtractor);
    }


    /**
     * OUT: Ends the seeking state and notifies the seek listener.
     */
    private void notifySeekComplete() {
        // seeking is cleared before the callback, so the listener may start another seek without
        // waiting.
        seeking = false;
        if (seekListener != null)
            seekListener.onSeekComplete(producerWrapper);
    }



    /**
     * Finds a video track and returns its index. If the video track is not found (no track or !video/* track), it returns -1
     *
     * @param extractor
     * @return
     */
    public static int findVideoTrack(MediaExtractor extractor, String logTag) {
        // Select the first video track we find, ignore the rest.
        int numTracks = extractor.getTrackCount();
        // The first track whose MIME type starts with "video/" wins. -1 means none was found.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the rotation of the video of the specified section (0 if it can't be read or before API 18).
     */
    @SneakyThrows
    public static int getVideoRotation(TrackSection section, String logTag, Activity activity) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            if (section.getSourceType() == TrackSection.SourceType.file) {
                mmr.setDataSource(section.getFilePath());
            } else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetManager am = activity.getAssets();
                try {
                    AssetFileDescriptor afd = am.openFd(section.getAssetPath());
                    try {
                        mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }
                } catch (IOException e) {
                    throw new RuntimeException("TrackSection can't open file descriptor!");
                }
            } else {
                throw new RuntimeException("TrackSection source type unknown!");
            }
            // Below API 18, the rotation is not read and 0 is returned.
            if (Build.VERSION.SDK_INT < 18)
                return 0;
            String rotString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            try {
                Logger.info(TAG, "VE" + logTag + " Video rotation read: " + rotString);
                // A null or non-numeric rotation string yields 0.
                return Integer.parseInt(rotString);
            } catch (NumberFormatException ignored) {
                return 0;
            }
        } finally {
            try {
                mmr.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Used to configure the output frame size (scaling if required)
     *
     * @param width
     * @param height
     * @param rotation
     */
    private void configureOutputSize(int width, int height, int rotation) {
        // Configure desired output size
        int playerFrameWidth = profile.getWidth();
        int playerFrameHeight = profile.getHeight();

        // Only 90 and 270 swap the sides. For example, 1920x1080 at 90 becomes 1080x1920 before
        // scaling.
        boolean rotated = (rotation == 90 || rotation == 270);
        int rotatedWidth = rotated ? height : width;
        int rotatedHeight = rotated ? width : height;
        double scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, rotatedWidth, rotatedHeight, playerFrameWidth, playerFrameHeight);
        // The scaled size is truncated toward zero by the int cast.
        int scaledWidth = (int) (rotatedWidth * scale);
        int scaledHeight = (int) (rotatedHeight * scale);

        Logger.info(TAG, "VE" + tag + " (Scaled) video to output size (w/h):" + scaledWidth + "  " + scaledHeight);


        currentSection.setOutputSize(scaledWidth, scaledHeight);
        // From API 21 on the section rotation is set to 0
        if (Build.VERSION.SDK_INT >= 21)
            rotation = 0;
        currentSection.setRotation(rotation);
    }

    /**
     * OUT: Notifies the frame listener that a frame is available to read.
     */
    private void dispatchFrame(long frameTimeMicros, OutputStatus status) {
        if (frameListener != null)
            frameListener.onFrame(VisualExtractor.this, frameTimeMicros, status, currentSection);
    }


    private void preparePhoto(TrackSection section) {

        try {
            if (section.getSourceType() == TrackSection.SourceType.file) {
                photoExtractor.loadImage(null, section.getFilePath());
            } else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetFileDescriptor afd = activity.getAssets().openFd(section.getAssetPath());
                photoExtractor.loadImage(afd, null);
                afd.close();
            } else {
                throw new RuntimeException("Section source type unknown!");
            }
            // Configure the section from the loaded photo
            currentSection.setOutputSize(photoExtractor.getWidth(), photoExtractor.getHeight());
            currentSection.setRotation(photoExtractor.getOrientation());
            mediaSink.requestExtractPhoto(photoExtractor);
        } catch (Throwable e) {
            Logger.exception(TAG, "VE" + tag + " Error in photo prepare! Current section: " + currentSection + " Current time=" + currentTime + " Seeking=" + pendingSeekMs + " Error=" + e.getMessage(), e);
            e.printStackTrace();
            if (errorListener != null)
                errorListener.onError(producerWrapper, -4002, (int) (currentTime / 1000));
            fallbackToPhoto();
        }
    }


    private void startVideo(boolean extractorReady) {
        Logger.debug(TAG, "VE" + tag + " Start playing, resume=" + extractorReady);

        // Wait for the preparation to complete
        long startWaitTs = System.currentTimeMillis();
        // Start waits at most 500 ms for prepare, then reports -4005 and gives up.
        while (!prepared) {
            Logger.warn(TAG, "VE" + tag + " Delaying video start until it's prepare completes...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - startWaitTs) > 500) {
                    Logger.error(TAG, "VE" + tag + " Error while starting video play: prepare wait timeout");
                    if (errorListener != null)
                        errorListener.onError(producerWrapper, -4005, (int) (currentTime / 1000));
                    return;
                }

            } catch (InterruptedException ignored) {
            }
        }

        try {
        // Start the decoder for the first time
            if (!extractorReady) {
                Logger.debug(TAG, "VE" + tag + " Starting decoder");
                if (extractor == null) {
                    Logger.error(TAG, "VE" + tag + " Call to video start without extractor ready!");
                    return;
                }
                // Recreate decoder fully
                MediaFormat format = extractor.getTrackFormat(videoTrackIndex);
                // An old decoder is stopped and released before a new one is created for the
                // track's MIME type.
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                // The decoder renders to a surface over the shared surface texture
                Surface surface = new Surface(surfaceTexture);
                decoder.configure(format, surface, null, 0);
                // The local Surface handle is released once configure has taken it.
                surface.release();
                decoder.start();
            }
            startVideoThread();

        } catch (Exception e) {
            Logger.error(TAG, "VE" + tag + " Error preparing video decoder " + e.getMessage());
            e.printStackTrace();
            // After a failed start, both decoder and extractor are dropped, so the section must be
            // prepared again.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (errorListener != null)
                errorListener.onError(producerWrapper, -4006, (int) (currentTime / 1000));
        }
    }

    private void selectSection(long timeMs, boolean skipSeekCheck) {
        // Case 1: No section active now
        if (currentSection == null) {
            currentSection = timeline.getSectionAt(timeMs);
            if (currentSection == null) {
                // No section at this time; prefetch the next one if it starts within 750ms
                if (timeline.getNextSectionStart(timeMs) < timeMs + 750) {
                    Logger.info(TAG, "VE" + tag + " Prefetching next section at " + timeMs);
                    currentSection = timeline.getSectionAt(timeline.getNextSectionStart(timeMs));
                    mediaType = currentSection.getMediaType();
                    prepareAsync(skipSeekCheck);
                } else {
                    mediaType = VisualTrackSection.MediaType.unknown;
                    if (pendingSeekMs != -1) {
                        // A seek into a gap with nothing near completes at once.
                        finishSeek();
                    }
                }
            } else {
                // Prepare the section found asynchronously
                mediaType = currentSection.getMediaType();
                prepareAsync(skipSeekCheck);
            }
        } else {
            // Case 2: We already have a current section; stop it if there's nothing at or shortly after this time
            if (timeline.getSectionAt(timeMs) == null && timeline.getNextSectionStart(timeMs) >= timeMs + 750) {
                synchronized (stateLock) {
                    if (!stopRequested) {
                        stopPlayback(true);
                    }
                    // The section is cleared only once the loops are idle. Otherwise it stays
                    // until a later call.
                    if (idle) {
                        // Clear for a new start
                        mediaType = VisualTrackSection.MediaType.unknown;
                        currentSection = null;
                    }
                }
            }
            if (pendingSeekMs != -1) finishSeek();
        }
    }

    /**
     * Sets up playback of the selected video section
     */
    private void prepareVideo(TrackSection section) {
        // timeOffset is rebuilt from zero as the section start minus the source offset, in µs.
        timeOffset = 0;
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        try {
            extractor = new MediaExtractor();
            if (section.getSourceType() == TrackSection.SourceType.file) {
                extractor.setDataSource(section.getFilePath());
            } else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetFileDescriptor afd = activity.getAssets().openFd(section.getAssetPath());
                try {
                    extractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                throw new RuntimeException("TrackSection source type unknown!");
            }
            int newTrackIndex = findVideoTrack(extractor, tag);
            // If we could not find the video, fall back to a photo
            if (newTrackIndex < 0) {
                if (errorListener != null) {
                    errorListener.onError(producerWrapper, -4003, (int) (currentTime / 1000));
                }
                if (extractor != null) {
                    extractor.release();
                    extractor = null;
                }
                fallbackToPhoto();
                return;
            } else {
                extractor.selectTrack(newTrackIndex);

                // Get the size of the video
                MediaFormat format = extractor.getTrackFormat(newTrackIndex);
                int videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                int videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                Logger.info(TAG, "VE" + tag + " Original Video size is " + videoWidth + "x" + videoHeight);

                // Videos above 720p are refused unless allowed
                int minMeasure = videoWidth<videoHeight?videoWidth:videoHeight;
                // The shorter side decides. 1280x720 passes; 1920x1080 and 1080x1920 (1080) are
                // refused unless high resolution is allowed.
                if (minMeasure > 720 && !allowHighResolution) {
                    Logger.error(TAG, "VE" + tag + " Error in video prepare! Current section: " + currentSection + " Current time=" + currentTime + " Video quality too high! (cannot play >720p videos!");
                    if (errorListener != null)
                        errorListener.onError(producerWrapper, -4015, (int) (currentTime / 1000));
                    if (extractor != null) {
                        extractor.release();
                        extractor = null;
                    }
                    fallbackToPhoto();
                    return;
                }


                // Get the rotation of the video, if any
                int rotation = getVideoRotation(section, tag, activity);
                configureOutputSize(videoWidth, videoHeight, rotation);

                // Video speed rate: <1 is slow motion; >1 is fast forward
                playbackRate = currentSection.getPlaybackRate();
                if (playbackRate != 1f)
                    Logger.info(TAG, "VE" + tag + " Video will be playing at rate=" + playbackRate);

                videoTrackIndex = newTrackIndex;
                Logger.info(TAG, "VE" + tag + " Async video preparation complete...");

                // Seek to the section's offset within the video
                int startOffset = currentSection.getSourceOffset();
                if (startOffset != 0) {
                    // With a 3000 ms source offset this subtracts 3,000,000 µs, and the seek
                    // positions the extractor there.
                    timeOffset -= startOffset * 1000L;
                    seekVideoTo(startOffset);
                }
                // Move the frame timestamps onto the timeline
                if (currentSection.getStartTime() != 0) {
                    timeOffset += currentSection.getStartTime() * 1000L;
                }

                // Overrides the -1 set by seekVideoTo. The skip check starts from the mapped
                // section origin.
                nextFrameTime = timeOffset;
                // isPlaylist is true only when no long seek is waiting.
                finishPrepare(pendingSeekMs == -1);
            }
        } catch (Exception e) {
            Logger.exception(TAG, "VE" + tag + " Error in video prepare! Current section: " + currentSection + " Current time=" + currentTime + " Seeking=" + pendingSeekMs + " Error=" + e.getMessage(), e);
            e.printStackTrace();
            if (extractor != null) extractor.release();
            if (errorListener != null)
                errorListener.onError(producerWrapper, -4004, (int) (currentTime / 1000));
            fallbackToPhoto();
        }
    }

    private void finishPrepare(boolean isPlaylist) {
        // Mark preparation complete
        if (pendingSeekMs != -1) {
            // The pending seek completes before prepared is set and the listener runs.
            finishSeek();
        }
        prepared = true;
        if (preparedListener != null)
            preparedListener.onPrepared(new MediaProducerWrapper(this), isPlaylist);
        // preparing is cleared last, so waiters in seekTo, stopPlayback and prepareAsync resume
        // only after the listener has been told.
        this.preparing = false;
    }



    /**
     * Seeks the extractor to the keyframe before the target and flushes the decoder;
     * frames before the target are then decoded without rendering.
     *
     * @param targetFrom0Ms
     */
    private void seekVideoTo(int targetFrom0Ms) {
        Logger.debug(TAG, "VE" + tag + " Seeking within video to timestamp " + targetFrom0Ms);
        // Seeks 1 ms past the target with SEEK_TO_PREVIOUS_SYNC, so a sync sample up to 1 ms after
        // the target also qualifies. For example, a target of 2000 ms asks for 2,001,000 µs.
        extractor.seekTo(targetFrom0Ms * 1000L + 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // -1 disables the 33 ms skip check until the renderer reports a new position through
        // onPosition.
        nextFrameTime = -1;
        try {
            // decoder == null (async preparing scenario)
            // getCodecInfo()==null <-- means decoder was just init but not ready to be used (callbacks not started)
            if (decoder != null && decoder.getCodecInfo() != null) {
                // Flushing drops buffers queued from the old position, so no pre-seek frame comes
                // out after the seek.
                decoder.flush();
            }
        } catch (IllegalStateException e) {
            // A failed flush is only logged; the seek position and silent-seek threshold are still
            // applied.
            Logger.error(TAG, "VE" + tag + " MediaCodec flush thrown exception e" + e.getLocalizedMessage());
        }
        // Source-time-base threshold in ms. The video loop decodes frames with presentationTimeUs
        // at or below it (in µs) without rendering them, so frames from the keyframe up to the
        // target stay hidden. For example, 2000 ms hides frames up to 2,000,000 µs, and the frame
        // exactly at the target is also hidden.
        silentSeekUntil = targetFrom0Ms;
        long actualFrameTimestamp = extractor.getSampleTime();
        Logger.debug(TAG, "VE" + tag + " Seeked to actual position: " + actualFrameTimestamp / 1000);
    }


    public void setAllowHighResolution(boolean allowHighResolution) {
        this.allowHighResolution = allowHighResolution;
    }

    /**
     * Used to synchronously wait for the extractor to finish (auto)stopping. Returns <code>false</code> if interrupted while waiting.
     *
     * @param acceptableTimeoutMsONE period after which a warning is logged and waiting goes on. Set to <=0 to wait without it.
     */
    public boolean awaitStopped(long acceptableTimeoutMsONE) {
        synchronized (stateLock) {
            // The timeout only adds a warning; waiting continues until idle. false is returned
            // only on interrupt.
            while (!idle) {
                try {
                    if (acceptableTimeoutMsONE > 0) {
                        stateLock.wait(acceptableTimeoutMsONE);
                        if (!idle) {
                            Logger.warn(TAG, "VE" + tag + " Waiting for stop elapsed allowed acceptable period");
                        }
                    } else {
                        stateLock.wait();
                    }
                } catch (InterruptedException e) {
                    Logger.warn(TAG, "VE" + tag + " Waiting for stop interrupted.");
                    return false;
                }
            }
        }
        return true;
    }

    public void startVideoThread() {
        // Start a new thread where we decode video frames
        videoThread = new Thread(this, "Visual Extractor video " + tag);
        videoThread.start();
    }

    public VisualTrackSection.MediaType getMediaType() {
        return mediaType;
    }

    public String getLogPrefix() {
        return "VE" + tag;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }
    public int getPhotoDurationMs() {
        return photoDurationMs;
    }
    public boolean isPaused() {
        return paused;
    }
    public boolean isPrepared() { return prepared; }

    /**
     * Stops playback if needed, waits for it and releases the resources
     */
    @Override
    public void release() {
        Logger.debug(TAG, "VE" + tag + " Releasing");
        // stop runs only when a loop is active and no stop is under way.
        if (!idle && !stopRequested) {
            stop();
        }
        // Waits without limit, so the decoder is not released under a running loop.
        awaitStopped(-1);

        try {
            if (decoder != null)
                decoder.release();
            if (extractor != null)
                extractor.release();
        } catch (Throwable e) {
            Logger.exception(TAG, "VE" + tag + " Error releasing video resources: ", e);
            if (errorListener != null)
                errorListener.onError(producerWrapper, -4013, (int) (currentTime / 1000));
        }
        photoExtractor.release();
        Logger.debug(TAG, "VE" + tag + " Released");
    }

    @Override
    public boolean isPlaying() {
        // Reports true while a photo or video loop is running.
        return !idle;
    }

    public void resetPhotoTimestamp() {
        lastPhotoTimestamp = -photoIntervalUs - 1;
    }

    /**
     * IN: Pauses playback, interrupting the photo and video loops
     */
    @Override
    public void pause() {
        Logger.info(TAG, "VE" + tag + " Pausing...");
        // paused is set before the interrupts, so the loops see it as soon as they wake.
        paused = true;
        if (photoThread != null)
            photoThread.interrupt();
        if (videoThread != null)
            videoThread.interrupt();
    }

    /**
     * IN: Stops playback, interrupting the photo and video loops
     */
    @Override
    public void stop() {
        stopPlayback(true);
    }

    /**
     * Tells whether a section other than the last finished one is at the current time
     * @return true if there is such a section
     */
    public boolean hasNewSection() {
        // currentTime is in µs and the timeline in ms. A section equal to the one that just ended
        // does not count as new.
        if (lastSection == null || lastSection != timeline.getSectionAt(currentTime/1000)) {
            return (timeline.getSectionAt(currentTime/1000) != null);
        }
        return false;
    }

    /**
     * Starts (or resumes) playback of the current section
     */
    @Override
    public void start() {
        Logger.info(TAG, "VE" + tag + " Start playing " + mediaType);

        synchronized (stateLock) {
            // A start is refused while a loop still runs, unless that loop was paused.
            if (!idle && !paused) {
                Logger.warn(TAG, "VE" + tag + " Trying to start playing while previous not finished!");
                return;
            }
        }
        // started only blocks overlapping start calls; the finally block clears it again.
        if (started) {
            Logger.error(TAG, "VE" + tag + " Already started!");
            return;
        }
        started =true;
        stopRequested = false;
        try {
            if (mediaType==VisualTrackSection.MediaType.video) {
                // Resuming keeps the decoder; a fresh start builds it again.
                if (paused) {
                    paused = false;
                    startVideo(true);
                } else {
                    startVideo(false);
                }
            } else if (mediaType==VisualTrackSection.MediaType.photo) {
                paused = false;
                startPhotoThread();
            }
        } catch (Exception e) {
            Logger.error(TAG, "VE: Error starting to play media. Previous callback provided more details.");
            e.printStackTrace();
        } finally {
            started = false;
        }
    }

    /**
     * Prepares the current section, not as part of a seek.
     */
    @Override
    public void prepare() {
        prepareAsync(false);
    }

    /**
     * An extractor never completes: the engine ends playback by its own clock.
     */
    @Override
    public void setCompletionListener(CompletionListener listener) {
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    @Override
    public void setPreparedListener(PreparedListener prepareListener) {
        this.preparedListener = prepareListener;
    }

    @Override
    public void onPosition(long nextFrameTime) {
        // Runs on the renderer side. It stores the next draw time and wakes the photo or video
        // loop waiting on frameLock.
        synchronized (frameLock) {
            this.nextFrameTime = nextFrameTime;
            outputConsumed = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Seeks the player to the given timeline position
     */
    @Override
    public void seekTo(int targetFrom0Ms) {
        long startWaitTs = System.currentTimeMillis();
        boolean freshSeek = false;
        while ((seeking||preparing)) {
            Logger.warn(TAG, "VE" + tag + " (SeekTo) Waiting for previous seek/preparing to complete in order to start new...");
            try {
                Thread.sleep(50);
                // After 1000 ms, the seek is reported complete without being carried out.
                if (Math.abs(System.currentTimeMillis() - startWaitTs) > 1000) {
                    Logger.error(TAG, "VE: Error while seeking: previous prepare/seek wait timeout");
                    notifySeekComplete();
                    return;
                }
            } catch (InterruptedException ignored) {
            }
            // freshSeek is set only if this call had to wait, and then an extra 200 ms pause
            // follows.
            freshSeek = true;
        }
        if (freshSeek) {
            // Give the previous operation some extra time to settle
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
        // Any stale long seek is dropped before the new one begins.
        pendingSeekMs = -1;
        // seeking stays true until notifySeekComplete, which every path of seekInternal reaches
        // except a dropped seek into a gap.
        seeking = true;
        Logger.debug(TAG, "VE" + tag + " Seeking to " + targetFrom0Ms);
        seekInternal(targetFrom0Ms);
    }

    @Override
    public void onTextureReady(int photoDurationMs) {
        this.photoDurationMs = photoDurationMs;
        Logger.info(TAG, "VE" + tag + " Async photo preparation complete...");
        finishPrepare(pendingSeekMs == -1);
    }

    @Override
    public void clearListeners() {
        activity = null;
        errorListener = null;
        seekListener = null;
        preparedListener = null;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // The stamp comes from the shared bufferInfo of the latest dequeued buffer. It uses the
        // same rate and offset mapping as the video loop.
        this.dispatchFrame( (long) (bufferInfo.presentationTimeUs * playbackRate + timeOffset), OutputStatus.newFrame);
    }

    /**
     * Updates the current time in microseconds for the Visual Extractor and selects the section for it
     *
     * @param timeMicros
     * @param force      update even if the time did not change
     */
    public void updateCurrentTime(long timeMicros, boolean force) {
        // Repeated times are ignored unless forced.
        if (timeMicros == currentTime && !force) {
            return;
        }
        currentTime = timeMicros;

        // µs to ms, the unit of the timeline.
        selectSection(timeMicros / 1000, false);
    }

    @Override
    public void run() {
        try {
            videoLoop();
        } catch (Throwable e) {
            Logger.exception(TAG, "VE" + tag + " Exception occured in video loop: ", e);
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(producerWrapper, -4011, (int) (currentTime / 1000));
            }
        } finally {
            // The decoder is kept only when paused with no seek pending, so start can resume with
            // it. Stop and release have separate try blocks, so release is tried even when stop
            // throws.
            if (decoder != null && (!paused || pendingSeekMs != -1)) {
                Logger.debug(TAG, "VE" + tag + " Releasing decoder");
                try {
                    decoder.stop();
                } catch (Exception e2) {
                    Logger.warn(TAG, "VE" + tag + " Error while stopping decoder. Will try to release it.");
                }
                try {
                    if (decoder != null) decoder.release();
                } catch (Exception e2) {
                    Logger.warn(TAG, "VE" + tag + " Error releasing decoder");
                }
                decoder = null;
            }
            // The extractor is kept while paused to keep the read position for resume.
            if (extractor != null && !paused) {
                Logger.debug(TAG, "VE" + tag + " Releasing extractor");
                extractor.release();
                extractor = null;
            }
            // Announce the state change regardless of how the loop ended
            synchronized (stateLock) {
                // This always runs, so awaitStopped and release never wait on a loop that ended by
                // exception.
                idle = true;
                Logger.info(TAG, "VE" + tag + " Stop video completed");
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Used to notify the driving object that a new frame is ready to be read
     *
     * @see OutputStatus
     */
    public interface FrameListener {
        /**
         * Notified when a frame is ready
         *
         * @param visualExtractor this visual extractor for which the frame was generated (can be video or picture)
         * @param explicitStatus  whether the frame is new or the same as before
         */
        void onFrame(PositionListener visualExtractor, long frameTime, OutputStatus explicitStatus, TrackSection trackSection);
    }



    /**
     * The status of the frames extracted from the video; newFrame means a new frame was extracted; same as last frame means last extracted one; eos means its over
     */
    public enum OutputStatus {
        newFrame, sameFrame, endOfStream
    }

}
