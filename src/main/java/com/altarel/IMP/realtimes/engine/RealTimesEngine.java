/*
 * Composes two visual tracks and their audio either into an on-screen preview (primary mode, drawn
 * to a window surface) or into an encode (secondary mode, built without a window). Both
 * constructors pull tracks, profile and filter from the Composition; prepareVisuals then needs
 * helper and visualSurface set, takes the render handler from helper, and builds left and right
 * VisualExtractors bound to the surface's primary and secondary textures. Extractors and audio
 * producers report back through onPrepared, onFrame, onError and onCompletion, which update shared
 * flags and timestamps under preparedLock and outputLock. The static activeEngine and staticLock
 * let a new engine suspend an earlier primary engine and later notify that engine's error
 * listener. stopFrames resets playback state and stops producers, and releaseResources shuts down
 * the helper thread and frees the extractors.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import audio.playback.CompletionListener;
import audio.playback.ErrorListener;
import audio.playback.LastFrameListener;
import audio.playback.PositionListener;
import audio.playback.PlaybackControl;
import audio.playback.PlaybackListener;
import audio.playback.PreparedListener;
import audio.playback.SeekListener;
import audio.playback.TimedPlaybackControl;

import logging.Logger;
import app.gl.GlRenderer;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.ClipTrack;
import com.altarel.IMP.realtimes.compositor.StoryTimeline;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.application.AppState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;

/**
 * RealTimesEngine uses VisualExtractor, AudioPlayer and AudioRecorder to generate video/audio
 * from multiple media sources.
 * It has 2 modes: PRIMARY (for playback) and SECONDARY (for encoding).
 */
@SuppressWarnings("deprecation")
public abstract class RealTimesEngine implements VisualExtractor.FrameListener, PlaybackControl,
                                                 ErrorListener, PreparedListener,
                                                 CompletionListener, SeekListener,
                                                 PhotoExtractor.TextureReadyListener {
    /**
     * Guards activeEngine and previousErrorListener across every engine instance;
     * suspendPreviousInstance and resumePreviousInstance both hold it.
     */
    public static final Object staticLock = new Object();
    /**
     * The engine registered most recently by suspendPreviousInstance; resumePreviousInstance sets
     * it back to null.
     */
    protected static RealTimesEngine activeEngine;
    /**
     * waitForRelease polls this flag; resumePreviousInstance is where this class clears it.
     */
    protected static volatile boolean resourcesReleasing;
    /**
     * Fixed by the constructor: false when a window surface is supplied, true for the surface-less
     * constructor.
     */
    protected boolean secondaryMode;
    /**
     * Serializes onPrepared, so the one-time "prepared" notification cannot fire twice from
     * concurrent callbacks.
     */
    protected final Object preparedLock = new Object();
    /**
     * Serializes onFrame, so each side's pts, flags and track section are updated together.
     */
    protected final Object outputLock = new Object();
    protected final Object engineLock = new Object();
    protected volatile boolean stopped;
    /**
     * Becomes true once preparedListener has been notified; after that, extractors that finish
     * preparing are started directly instead.
     */
    protected boolean asyncPrepared;
    /**
     * These three flags are set by onPrepared and cleared by onCompletion and stopFrames;
     * secondary and tertiary only count when their player exists.
     */
    protected boolean primaryAudioPrepared;
    protected boolean secondaryAudioPrepared;
    protected boolean tertiaryAudioPrepared;
    protected CompositionThread helper;
    protected RenderHandler controller;
    protected volatile boolean paused;
    protected volatile boolean playing;
    /**
     * The FrameReady flags are set on every onFrame from that side; the NewFrame flags are true
     * only when the last output carried a new frame.
     */
    protected volatile boolean leftFrameReady;
    protected volatile boolean rightFrameReady;
    protected volatile boolean leftNewFrame;
    protected volatile boolean rightNewFrame;
    /**
     * Section of the track the extractor was in at its last onFrame, cast from the callback's
     * TrackSection.
     */
    protected volatile VisualTrackSection leftTrackSection;
    protected volatile VisualTrackSection rightTrackSection;
    /**
     * Counted per new frame in onFrame, logged and zeroed by stopFrames.
     */
    protected long leftFramesProduced;
    protected long rightFramesProduced;
    protected volatile boolean audioOutputReady;
    protected long audioOutputCount;
    protected boolean previousInstanceSuspended;
    protected VisualExtractor leftExtractor;
    protected VisualExtractor rightExtractor;
    protected AudioExtractor audioExtractor;
    protected TimedPlaybackControl primaryAudioPlayer;
    protected AudioPlayer secondaryAudioPlayer;
    protected AudioPlayer tertiaryAudioPlayer;
    protected EglVisualSurface visualSurface;
    protected EglWindowSurface windowSurface;
    protected GlRenderer displayTarget;
    protected HelixVideoTranscoder.Profile transcodeProfile;
    protected RealTimesFilter filter;
    protected ClipTrack leftVideoTrack;
    protected ClipTrack rightVideoTrack;
    protected StoryTimeline overlayTrack;
    protected AudioTrack audioTrack;
    protected AudioTrack leftAudioTrack;
    protected AudioTrack rightAudioTrack;
    protected volatile boolean seeking;
    protected volatile boolean audioMuted;
    protected CompletionListener completionListener;
    protected ErrorListener errorListener;
    protected PreparedListener preparedListener;
    protected SeekListener infoListener;
    protected PlaybackListener watermarkCallback;
    protected LastFrameListener renderCallback;
    protected String watermarkPath;
    protected long watermarkDelay;
    protected StoryPlayer.StoryWatermarkPosition watermarkPosition;
    protected Composition composition;
    /**
     * Time fields use -1 for "not set"; stopFrames puts the seek and pts values back to -1.
     */
    protected volatile long leftSeekTime = -1;
    protected volatile long leftFramePts = -1;
    protected volatile long rightFramePts = -1;
    protected volatile long audioPts = -1;
    protected long leftPlayTime = -1;
    protected long rightPlayTime = -1;
    protected long playbackDuration = -1;
    /**
     * Position passed to both extractors when start resumes a paused primary-mode engine.
     */
    protected volatile long resumeTime = -1;
    protected volatile long currentTime = -1;
    protected Activity activity;
    /**
     * Logged and reset to 0 by stopFrames.
     */
    protected int lostFrames = 0;
    /**
     * Handed to helper.setReleaseOnExit by releaseResources unless this engine suspended another;
     * suspendPreviousInstance sets it false on the engine it suspends.
     */
    protected boolean resumeAudio = true;
    protected long pendingSeek = -1;
    /**
     * Passed to both extractors as setAllowHighResolution in prepareVisuals.
     */
    protected boolean prefetchEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    protected boolean watermarkEnabled = true;
    protected static ErrorListener previousErrorListener;
    /**
     * Size of the loaded watermark image, recorded in prepareWatermark and passed to the visual
     * surface in onTextureReady.
     */
    private int watermarkWidth;
    private int watermarkHeight;

    /**
     * @param windowSurface the surface to draw on.
     * @param composition object holding all data necessary to run an engine.
     * @param activity invoking activity.
     */
    protected RealTimesEngine(EglWindowSurface windowSurface, Composition composition, Activity activity) {
        // Primary-mode setup: keeps the window surface, then copies tracks and settings out of the
        // composition.
        this.windowSurface = windowSurface;
        secondaryMode = false;
        this.activity = activity;
        this.composition = composition;
        loadComposition(composition);
    }

    /**
     * Gets PowerManager from the application's base context, creates a partial wake lock and
     * delegates to acquireWakeLock. Returns null when an IllegalStateException occurs here or in
     * acquireWakeLock, so callers must accept a null lock; releaseWakeLock tolerates null.
     */
    public static WakeLock createWakeLock() {
        try {
            PowerManager pm = (PowerManager) AppState.getInstance().getBaseContext().getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");
            return acquireWakeLock(wakeLock);
        } catch (IllegalStateException e) {
            Logger.error("RP-RT-Engine", "Error instantiating WakeLock. Engine will work without it.");
        }
        return null;
    }

    /**
     * Loads the image at watermarkPath from the activity's assets into a PhotoExtractor sized to
     * the transcode profile, with this engine as its TextureReadyListener. It then passes the
     * extractor to helper.extractFrame and frees the descriptor and extractor. Any failure closes
     * whatever was opened and surfaces as a RuntimeException, which aborts encoding setup.
     * transcodeProfile, activity and helper must already be set.
     */
    private void prepareWatermark() {
        PhotoExtractor extractor = null;
        AssetFileDescriptor fd = null;
        try {
            extractor = new PhotoExtractor(transcodeProfile.getWidth(), transcodeProfile.getHeight(), this);
            fd = activity.getAssets().openFd(watermarkPath);
            extractor.loadImage(fd, null);
            // The size is stored before extractFrame so that onTextureReady, this extractor's
            // listener, has it when it configures the watermark.
            watermarkWidth = extractor.getWidth();
            watermarkHeight = extractor.getHeight();
            helper.extractFrame(extractor);
            fd.close();
            // Clearing the reference stops the catch block from closing the descriptor a second
            // time if release throws.
            fd = null;
            extractor.release();
        }
        catch (Throwable e) {
            Logger.error("RP-RT-Engine", "Error while preparing watermark for encoding. Stopping!");
            e.printStackTrace();
            if (fd != null) {
                try { fd.close(); } catch (Throwable ignored) {}
            }
            if (extractor != null) {
                try { extractor.release(); } catch (Throwable ignored) {}
            }
            throw new RuntimeException("Cannot start encoding!");
        }
    }

    /**
     * Acquires only a lock that is non-null and not yet held; an already-held lock is logged and
     * still returned unchanged. Returns null only when acquisition throws IllegalStateException.
     */
    public static WakeLock acquireWakeLock(WakeLock wakeLock) {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
                Logger.info("RP-RT-Engine", "WakeLock acquired: " + wakeLock.isHeld());
            }
            else {
                Logger.warn("RP-RT-Engine", "WakeLock not acquired! Already held=" + (wakeLock != null && wakeLock.isHeld()));
            }
            return wakeLock;
        } catch (IllegalStateException e) {
            Logger.error("RP-RT-Engine", "Error acquireing WakeLock. Engine will work without it.");
        }
        return null;
    }

    /**
     * Clip and audio tracks at index 0 become the left side and those at index 1 the right side;
     * both constructors call this.
     */
    private void loadComposition(Composition composition) {
        this.leftVideoTrack = composition.getClipTrack(0);
        this.rightVideoTrack = composition.getClipTrack(1);
        this.overlayTrack = composition.getTimeline();
        this.audioTrack = composition.getAudioTrack();
        this.transcodeProfile = composition.getTranscodeProfile();
        this.filter = composition.getFilter();
        this.leftAudioTrack = composition.getAudioTrack(0);
        this.rightAudioTrack = composition.getAudioTrack(1);
    }

    /**
     * Releases only a lock that is non-null and currently held. Any Throwable is logged and
     * swallowed, so callers never see a failure here.
     */
    public static void releaseWakeLock(WakeLock wakeLock) {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                Logger.info("RP-RT-Engine", "WakeLock released.");
            }
            else {
                Logger.warn("RP-RT-Engine", "WakeLock not released!");
            }
        }
        catch (Throwable e) {
            Logger.error("RP-RT-Engine", "Error releasing WakeLock. WakeLock might remain held.");
        }
    }

    public boolean isSecondaryMode() {
        return secondaryMode;
    }

    /**
     * @return true if this engine is running in primary mode (for preview playback).
     */
    public boolean isPrimaryMode() {
        return !secondaryMode;
    }

    /**
     * When the registered engine is in primary mode, this saves its error listener, asks it to
     * overlay its render callback, and sends it error -1001 through its own onError. It then turns
     * off its audio resume and releases it. The current engine is marked so that
     * resumePreviousInstance later notifies the saved listener. A secondary-mode active engine is
     * simply replaced, and in every case this engine becomes active.
     */
    protected void suspendPreviousInstance() {
        synchronized (staticLock) {
            if (activeEngine != null && activeEngine.isPrimaryMode()) {
                Logger.warn("RP-RT-Engine", "Detected previous running instance of CompositionPlayer. Requesting its release");
                previousErrorListener = activeEngine.errorListener;
                activeEngine.applyLastFrameListener(activeEngine.renderCallback);
                // The wrapper cast requires the primary-mode engine to be a CompositionPlayer.
                // Because onError does not filter -1001, it reaches that engine's errorListener
                // when one is set.
                activeEngine.onError(new MediaProducerWrapper((CompositionPlayer) activeEngine), -1001, -1L);
                // releaseResources passes resumeAudio to helper.setReleaseOnExit, so clearing it
                // before release changes how the suspended engine's helper exits.
                activeEngine.setResumeAudio(false);
                activeEngine.release();
                previousInstanceSuspended = true;
            }
            activeEngine = this;
        }
    }

    public void attachWindow() {
        controller.requestAttachWindow();
    }

    /**
     * Unregisters this engine. If it had suspended another engine, it reports -1002 to the saved
     * listener, wrapping this engine as RealTimesEncoder in secondary mode or CompositionPlayer in
     * primary mode, and then forgets that listener.
     */
    protected void resumePreviousInstance() {
        synchronized (staticLock) {
            try {
                activeEngine = null;
                if (previousInstanceSuspended) {
                    Logger.debug("RP-RT-Engine", "Resuming previous engine instance");
                    previousInstanceSuspended = false;
                    if (previousErrorListener == null) {
                        Logger.error("RP-RT-Engine", "Previous on error listener not recorded. Cannot resume previous instance!");
                    }
                    if (isSecondaryMode()) {
                        previousErrorListener.onError(new MediaProducerWrapper((RealTimesEncoder) this), -1002, -1L);
                    }
                    else if (isPrimaryMode()){
                        previousErrorListener.onError(new MediaProducerWrapper((CompositionPlayer) this), -1002, -1L);
                    }
                    previousErrorListener = null;
                }
            }
            catch (Throwable t) {}
            // Placed after the catch, so a throwing listener still cannot leave waitForRelease
            // callers spinning until their timeout.
            resourcesReleasing = false;
        }
    }

    @SuppressWarnings("ConstantConditions")
    protected void stopFrames() {
        Logger.info("RP-RT-Engine", "RTEngine Composition stopping...");

        this.playing = false;
        this.paused = false;
        this.stopped = true;
        leftSeekTime = -1;

        primaryAudioPrepared = false;
        secondaryAudioPrepared = false;
        tertiaryAudioPrepared = false;

        leftFramePts = -1;
        rightFramePts = -1;
        audioPts = -1;
        rightFrameReady = false;
        leftFrameReady = false;
        rightNewFrame = false;
        leftNewFrame = false;
        Logger.info("RP-RT-Engine", "Frames produced: ve0=" + leftFramesProduced + " ve1=" + rightFramesProduced);
        rightFramesProduced = 0;
        leftFramesProduced = 0;
        audioOutputReady = false;
        audioOutputCount = 0;
        resumeTime = -1;

        // Only extractors that were actually playing are awaited later; waiting on an idle one
        // would spend the full 2000 timeout.
        boolean stopLeftExtractor = false;
        boolean stopRightExtractor = false;

        if(leftExtractor.isPlaying()) {
            stopLeftExtractor = true;
            leftExtractor.stop();
        }
        if(rightExtractor.isPlaying()) {
            stopRightExtractor = true;
            rightExtractor.stop();
        }

        if(primaryAudioPlayer != null && primaryAudioPlayer.isPlaying()) {
            primaryAudioPlayer.stop();
        }

        if(secondaryAudioPlayer != null && secondaryAudioPlayer.isPlaying()) {
            secondaryAudioPlayer.stop();
        }

        if(tertiaryAudioPlayer != null && tertiaryAudioPlayer.isPlaying()) {
            tertiaryAudioPlayer.stop();
        }

        // All stop requests go out before any wait, so the producers wind down together rather
        // than one after another.
        if(audioExtractor != null) {
            audioExtractor.requestStop();
            audioExtractor.waitForStop(2000);
        }

        if(stopLeftExtractor) {
            leftExtractor.awaitStopped(2000);
        }
        if(stopRightExtractor) {
            rightExtractor.awaitStopped(2000);
        }

        controller.requestAttachWindow();
        if(secondaryMode) {
            controller.requestStopEncoder((RealTimesEncoder) this);
        }
        Logger.debug("RP-RT-Engine", "Total frames lost: " + lostFrames);
        lostFrames = 0;
    }

    public int getCurrentTime() {
        // Narrows the long to int: it gives -1 before any time is known, and values beyond
        // Integer.MAX_VALUE wrap.
        return (int) currentTime;
    }

    public int getPlaybackDuration() {
        return (int) playbackDuration;
    }

    /**
     * Gets the render handler from helper, requests surface creation and blocks until it is done,
     * because the extractors need visualSurface's textures. Primary mode uses interval 16000 and
     * photo duration 1000, while secondary mode uses 33000 and 5000. Both extractors receive the
     * same values and are positioned at time 0.
     */
    protected void prepareVisuals() {
        controller = helper.getHandler();
        if(controller != null) {
            controller.requestOnSurfaceCreated();
        }
        helper.awaitSurfaceCreated();

        long interval = 16000L;
        long photoDuration = 1000;
        if(secondaryMode) {
            interval = 33000;
            photoDuration = 5000;
        }

        // Runs only in secondary mode with watermarking enabled, after awaitSurfaceCreated,
        // because it goes through helper.extractFrame.
        if(secondaryMode && watermarkEnabled) {
            prepareWatermark();
        }

        // Left renders into the surface's primary texture and right into its secondary texture;
        // the " L" and " R" strings are the extractors' log prefixes.
        leftExtractor = new VisualExtractor(interval, photoDuration, controller, leftVideoTrack, windowSurface, visualSurface.getPrimaryTexture(), this, transcodeProfile, " L", activity);
        rightExtractor = new VisualExtractor(interval, photoDuration, controller, rightVideoTrack, windowSurface, visualSurface.getSecondaryTexture(), this, transcodeProfile, " R", activity);
        leftExtractor.setAllowHighResolution(prefetchEnabled);
        rightExtractor.setAllowHighResolution(prefetchEnabled);

        // Each extractor listens to its own SurfaceTexture, while the engine receives their
        // prepared, seek, error and frame callbacks.
        leftExtractor.getSurfaceTexture().setOnFrameAvailableListener(leftExtractor);
        rightExtractor.getSurfaceTexture().setOnFrameAvailableListener(rightExtractor);
        leftExtractor.setPreparedListener(this);
        rightExtractor.setPreparedListener(this);
        leftExtractor.setSeekListener(this);
        rightExtractor.setSeekListener(this);
        leftExtractor.setErrorListener(this);
        rightExtractor.setErrorListener(this);

        EglVisualSurface.AutoScaling as = composition.getAutoScaling();
        // Autoscaling applies only to primary-mode preview, and only when both start and end are
        // known, with -1 meaning unknown.
        if(!secondaryMode && as != EglVisualSurface.AutoScaling.none) {
            long start = composition.getScalingStartTime();
            long end = composition.getScalingEndTime();
            Logger.info("RP-RT-Engine", "AutoScaling should be used. AutoScaling mode=" + as + " start=" + start + " end=" + end);
            //AutoScaling takes place only from start to end time
            if(start != -1 && end != -1) {
                visualSurface.setAutoScaling(as, start, end);
            }
            else {
                Logger.warn("RP-RT-Engine", "Autoscaling will not be used as either start or end time cannot be determined!");
            }
        }

        leftExtractor.updateCurrentTime(0, true);
        rightExtractor.updateCurrentTime(0, true);

        // Playback lasts as long as the longer track: a left duration of 12000 and a right
        // duration of 15000 give 15000.
        playbackDuration =  leftVideoTrack.getDuration();
        if(rightVideoTrack.getDuration() > playbackDuration) {
            playbackDuration = rightVideoTrack.getDuration();
        }
        Logger.debug("RP-RT-Engine", "Playback duration expected=" + playbackDuration);
    }

    /**
     * Reattaches the window before toggling; when paused, rendering is disabled again afterward,
     * so a paused preview does not start drawing.
     */
    public PhotoExtractor.Scaling toggleScaling() {
        controller.requestAttachWindow();
        PhotoExtractor.Scaling s = visualSurface.toggleScaling();
        if(paused) {
            controller.requestSetEnabled(false);
        }
        return s;
    }

    /**
     * Polls every 50 ms while resourcesReleasing is true and gives up once more than 2500 ms have
     * passed. Math.abs makes a backward clock jump count as elapsed time too. Interrupts are
     * logged and the loop continues, so this returns only on release or timeout.
     */
    public void waitForRelease() {
        long st = System.currentTimeMillis();
        boolean timedOut = false;
        while(resourcesReleasing) {
            Logger.info("RP-RT-Engine", "Waiting for CompositionEngine to release resources...");
            try {
                Thread.sleep(50);
                if(Math.abs(System.currentTimeMillis() - st) > 2500) {
                    timedOut = true;
                    break;
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(timedOut) {
            Logger.error("RP-RT-Engine", "Error while waiting for CompositionEngine to release resources!");
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void pause() {
        Logger.debug("RP-RT-Engine", "RTEngine Pausing...");
        this.playing = false;
        this.paused = true;

        // Resets the visual surface's slide timer, which presumably drives photo timing; this is
        // done on every pause.
        visualSurface.resetSlideTimer();

        if(leftExtractor.isPlaying()) {
            leftExtractor.pause();
        }
        if(rightExtractor.isPlaying()) {
            rightExtractor.pause();
        }

        if(primaryAudioPlayer.isPlaying()) {
            primaryAudioPlayer.pause();
        }

        if(secondaryAudioPlayer != null && secondaryAudioPlayer.isPlaying()) {
            secondaryAudioPlayer.pause();
        }

        if(tertiaryAudioPlayer != null && tertiaryAudioPlayer.isPlaying()) {
            tertiaryAudioPlayer.pause();
        }
    }

    @Override
    public void start() {
        if(paused && !secondaryMode) {
            Logger.info("RP-RT-Engine", "RTEngine Composition resuming at " + currentTime);
            leftExtractor.updateCurrentTime(resumeTime, true);
            rightExtractor.updateCurrentTime(resumeTime, true);
        }
        else {
            Logger.info("RP-RT-Engine", "RTEngine Composition starting...");
        }
        playing = true;
        paused = false;
        stopped = false;

        leftExtractor.start();
        rightExtractor.start();

        if(secondaryMode) {
            audioExtractor.startDecoding(activity);
            ((RealTimesEncoder)this).startEncodingThread();
        }
        else if(!audioMuted) {
            primaryAudioPlayer.start();
        }
    }

    @Override
    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    @Override
    public void setSeekListener(SeekListener seekListener) {
        this.infoListener = seekListener;
    }

    @Override
    public void setPreparedListener(PreparedListener preparedListener) {
        this.preparedListener = preparedListener;
    }

    @Override
    public void onTextureReady(int textureId) {
        Logger.info("RP-RT-Engine", "Watermark image loaded successfully!");
        visualSurface.setWatermark(textureId, watermarkDelay, watermarkPosition, watermarkWidth, watermarkHeight);
        windowSurface.makeCurrent(false);
    }

    @Override
    public void onFrame(PositionListener source, long pts, VisualExtractor.OutputStatus status, TrackSection currentTrackSection) {
        synchronized (outputLock) {
            if (source == leftExtractor) {
                if(status == VisualExtractor.OutputStatus.newFrame) {
                    leftFramePts = pts;
                    leftFramesProduced++;
                    leftNewFrame = true;
                }
                else {
                    leftNewFrame = false;
                }
                leftFrameReady = true;
                leftTrackSection = (VisualTrackSection) currentTrackSection;
            }
            else if (source == rightExtractor) {
                if(status == VisualExtractor.OutputStatus.newFrame) {
                    rightFramePts = pts;
                    rightFramesProduced++;
                    rightNewFrame = true;
                }
                else {
                    rightNewFrame = false;
                }
                rightFrameReady = true;
                rightTrackSection = (VisualTrackSection) currentTrackSection;
            }
            else if(source == audioExtractor) {
                audioPts = pts;
                audioOutputCount++;
                audioOutputReady = true;
            }
            else {
                throw new RuntimeException("Received onOutputReady from unknown source");
            }
        }
    }

    @Override
    public void clearListeners() {
        activity = null;
        if(leftExtractor != null) {
            leftExtractor.clearListeners();
            leftExtractor = null;
        }
        if(rightExtractor != null) {
            rightExtractor.clearListeners();
            rightExtractor = null;
        }

        windowSurface = null;
        displayTarget = null;
        overlayTrack = null;
        filter = null;
        leftTrackSection = null;
        rightTrackSection = null;
        leftVideoTrack = null;
        rightVideoTrack = null;
        audioTrack = null;
        composition = null;

        completionListener = null;
        errorListener = null;
        preparedListener = null;
        infoListener = null;
        watermarkCallback = null;
        renderCallback = null;
    }

    @Override
    public void onCompletion(MediaProducerWrapper caller) {
        if(caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer) {
            AudioPlayer audioPlayer = (AudioPlayer) caller.getProducer();
            if(audioPlayer == primaryAudioPlayer) {
                primaryAudioPrepared = false;
                primaryAudioPlayer.prepare();
            }
            else if(audioPlayer == secondaryAudioPlayer) {
                secondaryAudioPrepared = false;
            }
            else if(audioPlayer == tertiaryAudioPlayer) {
                tertiaryAudioPrepared = false;
            }
        }
    }

    @Override
    public boolean onError(MediaProducerWrapper caller, int what, long extra) {
        if(caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer && what == -8003) {
            Logger.warn("RP-RT-Engine", "RTEngine Ignoring error because audio is silent");
            return true;
        }
        if(!secondaryMode) {
            if(seeking && caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && (what == -4006 || what == -4007 || what == -4001 || what == -4011)) {
                Logger.warn("RP-RT-Engine", "RTEngine Ignoring error because seek in progress");
                return true;
            }
        }

        // The tolerance is 1200 in primary mode and 6000 in secondary mode. With extra 5000 and
        // current time 3000, the gap of 2000 is ignored in primary mode but forwarded in secondary
        // mode.
        int correctionFactor = 1000;
        if(secondaryMode) {
            correctionFactor = 5000;
        }
        if(caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && (what == -4007 || what == -4001) && Math.abs(extra - getCurrentTime()) > (correctionFactor * 1.2)) {
            Logger.warn("RP-RT-Engine", "RTEngine Ignoring error because frame lost is too far off current time (probably due to previous seek or misplaced frame in video. Ftime=" + extra + " Ptime=" + getCurrentTime());
            return true;
        }
        if(caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && (what == -4002 || what == -4004 || what == -4003)) {
            Logger.warn("RP-RT-Engine", "RTEngine Ignoring error in asset preparation -- this will probably result in empty playback during this section!");
            return true;
        }
        if(caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor && (what == -4009)) {
            Logger.warn("RP-RT-Engine", "RTEngine Ignoring error in seek!");
            return true;
        }
        if(errorListener != null) {
            return errorListener.onError(caller, what, extra);
        }
        else {
            Logger.error("RP-RT-Engine", "RTEngine Unhandled error received from MediaProducer of type=" + caller.getType() + " what=" + what + " extra=" + extra);
        }
        return false;
    }

    @Override
    public void onPrepared(MediaProducerWrapper caller, boolean asynch) {
        synchronized (preparedLock) {
            if(caller.getType() == MediaProducerWrapper.MediaProducerType.visualExtractor) {
                VisualExtractor producer = (VisualExtractor) caller.getProducer();
                Logger.info("RP-RT-Engine", "CompositionEngine OnPrepared Caller=" + producer.getLogPrefix() + " CallerPlaying=" + producer.isPlaying() + " CallerPaused=" + producer.isPaused());

                if(producer == leftExtractor) {
                    if(producer.getMediaType() == VisualTrackSection.MediaType.photo) {
                        visualSurface.setPrimaryFrameTextureId(producer.getPhotoDurationMs());
                    }
                }
                if(producer == rightExtractor) {
                    if(producer.getMediaType() == VisualTrackSection.MediaType.photo) {
                        visualSurface.setSecondaryFrameTextureId(producer.getPhotoDurationMs());
                    }
                }

                // Synchronous preparation does only the photo setup above; notification and
                // auto-start happen only on async callbacks.
                if(asynch) {
                    if(secondaryMode) {
                        primaryAudioPrepared = true;
                    }

                    if(!asyncPrepared && ((leftExtractor.isPrepared()) || (rightExtractor.isPrepared())) && primaryAudioPrepared && preparedListener != null) {
                        asyncPrepared = true;
                        Logger.info("RP-RT-Engine", "RTEngine Async preparation complete (VE call)...");
                        if(secondaryMode) {
                            preparedListener.onPrepared(new MediaProducerWrapper((RealTimesEncoder)this), true);
                        }
                        else {
                            preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer) this), true);
                        }
                    }
                    else if(asyncPrepared && (!producer.isPlaying() && !producer.isPaused())) {
                        Logger.info("RP-RT-Engine", "Starting " + producer.getLogPrefix() + " from CompositionEngine.onPrepared");
                        producer.start();
                    }
                }
            }
            else if(caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer || caller.getType() == MediaProducerWrapper.MediaProducerType.audioRecorder) {
                if(caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer && caller.getProducer() == secondaryAudioPlayer) {
                    secondaryAudioPrepared = true;
                }
                else if(caller.getType() == MediaProducerWrapper.MediaProducerType.audioPlayer && caller.getProducer() == tertiaryAudioPlayer) {
                    tertiaryAudioPrepared = true;
                }
                else {
                    primaryAudioPrepared = true;
                }
                // An optional player must be prepared exactly when it exists. With no secondary
                // player and the flag false, the check passes; with a player that is not yet
                // prepared, true != false blocks notification.
                boolean hasSecondAudio = secondaryAudioPlayer != null;
                boolean hasThirdAudio = tertiaryAudioPlayer != null;
                if(!asyncPrepared && ((leftExtractor != null && leftExtractor.isPrepared()) || (rightExtractor != null && rightExtractor.isPrepared()))) {
                    if(primaryAudioPrepared && preparedListener != null && hasSecondAudio == secondaryAudioPrepared &&  hasThirdAudio == tertiaryAudioPrepared) {
                        asyncPrepared = true;
                        Logger.info("RP-RT-Engine", "RTEngine Async preparation complete (MediaDevice call)...");
                        if(secondaryMode) {
                            preparedListener.onPrepared(new MediaProducerWrapper((RealTimesEncoder)this), true);
                        }
                        else {
                            preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer) this), true);
                        }
                    }
                }
            }
        }
    }

     /**
      * Reattaches the window, reconfigures the surface for the new size, offsets, scaling and
      * zoom, and returns the scaling the surface applied. As with toggleScaling, a paused engine
      * is disabled again afterward.
      */
     public PhotoExtractor.Scaling configureView(PhotoExtractor.Scaling scaling, int w, int h, int xOffset, int yOffset, float customScaleFactor) {
         Logger.debug("RP-RT-Engine", "Adjusting view as surface size changed to w,h=" + w + ", " + h + " xOff,yOff=" + xOffset + ", " + yOffset + " Scaling=" + scaling.toString() + " Zoom="+ customScaleFactor);
         controller.requestAttachWindow();
         PhotoExtractor.Scaling s = visualSurface.configure(scaling, w, h, xOffset, yOffset, customScaleFactor);
         if(paused) {
             controller.requestSetEnabled(false);
         }
         return s;
     }

    protected void setWindowSurface(EglWindowSurface windowSurface) {
        this.windowSurface = windowSurface;
    }

    protected void applyLastFrameListener(LastFrameListener lcl) {
        // A null listener requests no overlay; otherwise the render handler gets it, so controller
        // must exist.
        if(lcl != null) {
            controller.requestOverlay(lcl);
        }
    }

    public void setWatermarkCallback(PlaybackListener cl) {
        this.watermarkCallback = cl;
    }

    public void setWatermark(String path, long delay, StoryPlayer.StoryWatermarkPosition position) {
        this.watermarkPath = path;
        this.watermarkDelay = delay;
        this.watermarkPosition = position;
    }

    public void setResumeAudio(boolean resume) {
        this.resumeAudio = resume;
    }

    protected void releaseResources(WakeLock wakeLock) {
        // An engine that suspended another never lets its helper release on exit; otherwise
        // resumeAudio decides.
        if(previousInstanceSuspended) {
            helper.setReleaseOnExit(false);
        }
        else {
            helper.setReleaseOnExit(resumeAudio);
        }
        // The helper thread is shut down and awaited before the extractors are released, so
        // rendering has stopped before the extractors' resources are freed.
        controller.requestShutdown();
        helper.awaitShutdown();

        if(leftExtractor != null) {
            leftExtractor.release();
        }
        if(rightExtractor != null) {
            rightExtractor.release();
        }
        releaseWakeLock(wakeLock);
    }

    public void setRenderCallback(LastFrameListener lcl) {
        this.renderCallback = lcl;
    }

    /**
     * Read only by prepareVisuals in secondary mode, so it must be set before that call.
     */
    public void setWatermarkEnabled(boolean z) {
        this.watermarkEnabled = z;
    }

    /**
     * Creates an engine in secondary mode, without a window surface.
     * @param composition object holding all data necessary to run an engine.
     * @param activity invoking activity.
     */
    protected RealTimesEngine(Composition composition, Activity activity) {
        // Secondary-mode setup: there is no window surface, so the window-dependent steps
        // (autoscaling, audio player start) are skipped by the mode checks.
        windowSurface = null;
        secondaryMode = true;
        this.activity = activity;
        this.composition = composition;
        loadComposition(composition);
    }
}
