/*
 * Renders a composition offline into an encoded output instead of playing it on screen. prepare
 * opens the audio source, builds an encoder core sized from the transcode profile, points the
 * window surface and the audio sink at it, starts a composition thread and then runs
 * prepareVisuals on a background thread. startEncodingThread calls encodeStep repeatedly while
 * playing. Each step waits under outputLock until the left, right and audio decoders report output
 * for the current position, then asks the controller to render and write samples and moves the
 * timeline forward 33000 microseconds. stopRecording shuts down both recorders, and release tears
 * down resources on its own thread while prepare waits on resourcesReleasing.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import app.gl.GlRenderer;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;

import logging.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Engine subclass that drives the timeline as fast as the decoders allow instead of by wall clock,
 * feeding an encoder instead of a display.
 */
public class RealTimesEncoder extends RealTimesEngine {

    private File outputFile;
    private File recordingDir;
    private EglCore eglCore;
    /**
     * Shared by the video surface and both recorders; clearListeners releases its input surface
     * and sets it to null.
     */
    private AVEncoderCore encoderCore;
    private EglWindowSurface encoderSurface;
    private VideoEncoderThread videoRecorder;
    private AudioEncoder audioRecorder;
    private PowerManager.WakeLock wakeLock;
    /**
     * Passed as the source in every errorListener.onError call made by this class.
     */
    private MediaProducerWrapper mediaProducer;
    /**
     * Only stores its arguments and enables secondaryMode; the extractor, encoder, surfaces and
     * threads are all created later in prepare.
     */
    public RealTimesEncoder(File recordingDir, File outputFile, EglCore core, Composition timeline, Activity activity) {
        super(timeline, activity);
        mediaProducer = new MediaProducerWrapper(this);
        this.recordingDir = recordingDir;
        this.outputFile = outputFile;
        this.secondaryMode = true;
        this.eglCore = core;
    }

    /**
     * Width, height and bit rate come from transcodeProfile, while sample rate and channel count
     * come from the opened audio source so the audio encoder matches it. An IOException becomes a
     * RuntimeException, which prepare's catch reports as -3001.
     */
    private void setupEncoder(EglCore core, int audioSampleRate, int audioChannels) {

        Logger.info("RP-RT-Engine", "RTEncoder starting to record");
        int bitRate = transcodeProfile.getBitRate();
        int width = transcodeProfile.getWidth();
        int height = transcodeProfile.getHeight();
        try {
            encoderCore = new AVEncoderCore(width, height, bitRate,
                    30, 128000, audioSampleRate,audioChannels, recordingDir);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        // Wraps the encoder's input surface so GL rendering into encoderSurface becomes input for
        // the video encoder.
        encoderSurface = new EglWindowSurface(core, encoderCore.getInputSurface(), true, true);
        audioRecorder = new AudioEncoder(encoderCore);


        videoRecorder = new VideoEncoderThread(encoderCore);

    }
    /**
     * Timeline position in milliseconds after which the overlay request for outputFile is sent.
     */
    private int startFrame;
    /**
     * Returns the midpoint of the right track's first section, e.g. start 2000 and duration 4000
     * give 2000 + 4000/2 = 4000.
     */
    private int computeStartFrame() {

        TrackSection rightSection = (VisualTrackSection) rightVideoTrack.getSections().get(0);
        if (rightSection != null)
            return rightSection.getStartTime()+rightSection.getDuration()/2;
        else
            return 0;
    }
    /**
     * Keeps requestOverlay to a single call per preparation.
     */
    private boolean outputStarted;
    /**
     * Wall-clock time of the last step that advanced; the watchdog in encodeStep compares against
     * it.
     */
    private long lastProgressTime;
    boolean timelineStarted = false;
    long startTimeMillis;
    boolean waitForSystem;

    // Advances the timeline by one frame once all decoders have delivered their output.
    private void encodeStep() {

        // First call only: -1 in currentTime and resumeTime marks that the decoders have not yet
        // been synchronized at position zero.
        if (!timelineStarted) {
            currentTime = -1;
            resumeTime = -1;
            startTimeMillis = System.currentTimeMillis();
            timelineStarted = true;
        }

        // Past the end the step stops the engine and returns; encodeLoop exits once playing is
        // false.
        if (currentTime > playbackDuration)  {
            if (playing) {
                stop();
            }
            Logger.debug("RP-RT-Engine", "Main encoding loop ending. Total loop waits (4ms):"+waitCount);
            Logger.debug("RP-RT-Engine","Encoding took: "+(System.currentTimeMillis()-startTimeMillis)+"ms for "+playbackDuration +"ms composition.");
            return;
        }
        if (!playing || controller == null)
            return;

        // Startup gate: for each track, "has a section at 0" must equal "decoder has a frame
        // ready". A track with no section at position 0 therefore must not have output ready, and
        // a track with one must, before the timeline starts.
        if (currentTime == -1) {
            boolean left   = leftVideoTrack.indexOfSectionAt(0L) == 0;
            boolean right  = rightVideoTrack.indexOfSectionAt(0L) == 0;
            boolean audio  = audioTrack.indexOfSectionAt(0L) == 0;
            if (left == leftFrameReady && right == rightFrameReady && audio == audioOutputReady) {
                Logger.debug("RP-RT-Engine", "RTEncoder All decoders ready after: " + (System.currentTimeMillis() - startTimeMillis) + "ms from start.");
                resumeTime = 0;
                currentTime = 0;
                lastProgressTime = System.currentTimeMillis();
                if (watermarkCallback != null ) {
                    watermarkCallback.onPlaybackStarted(false);
                }
            }

        }

        // resumeTime (microseconds) stays -1 until the startup gate sets it to 0, so nothing is
        // encoded before that.
        if (resumeTime >= 0) {
            if (!paused) {
                // Reports progress at most once per 500 ms of timeline time, reusing leftPlayTime
                // to hold the last reported position.
                if ((currentTime - leftPlayTime) > 500) {
                    leftPlayTime = currentTime;
                    if (watermarkCallback != null)
                        watermarkCallback.onPlaybackProgressUpdate(currentTime,playbackDuration);
                }
            }

            // Wait until the decoders have caught up with the timeline position
            waitForSystem = false;
            // Each step pushes the target position to every extractor so they decode toward it
            // before readiness is checked.
            leftExtractor.updateCurrentTime(resumeTime, false);
            rightExtractor.updateCurrentTime(resumeTime, false);
            audioExtractor.setPosition(resumeTime);
            synchronized (outputLock) {

                // When the previous step set skipFrame because audio was late, video readiness is
                // not checked, so only audio is waited for.
                if(!skipFrame) {
                    if (leftExtractor.isPlaying()) {
                        if (leftExtractor.hasNewSection() && !leftFrameReady) {
                            waitForSystem = true;
                        }
                    }
                    if (rightExtractor.isPlaying()) {
                        if (rightExtractor.hasNewSection() && !rightFrameReady) {
                            waitForSystem = true;
                        }
                    }

                    // An extractor that is not yet playing but has a section to start also holds
                    // the timeline until it begins.
                    if (!leftExtractor.isPlaying() && leftExtractor.hasNewSection()) {
                        waitForSystem = true;
                    }
                    if (!rightExtractor.isPlaying() && rightExtractor.hasNewSection()) {
                        waitForSystem = true;
                    }
                }
                if (audioExtractor.isPlaying())
                    if (!audioOutputReady)
                        waitForSystem = true;

                if(!audioExtractor.isPlaying() && audioExtractor.hasSectionAtPosition())
                    waitForSystem = true;
            }
            // Watchdog: if no step has advanced for over 2.5 seconds the exception reaches
            // startEncodingThread, which reports -3002.
            if (Math.abs(lastProgressTime - System.currentTimeMillis()) > 2500) {
                throw new RuntimeException("Encoder loop not progressing!");
            }
            // Sleeps 4 ms and returns; encodeLoop calls again, and waitCount is logged when
            // encoding ends.
            if (waitForSystem) {
                waitCount++;
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            lastProgressTime = System.currentTimeMillis();

            // Decisions are collected under outputLock and acted on afterward, so controller calls
            // are made without holding the lock.
            boolean callCtrLeft = false;
            boolean callCtrLeftPlay = false;
            boolean callCtrRight = false;
            boolean callCtrRightPlay = false;
            boolean callCtrAudio = false;
            synchronized (outputLock) {

                if (!skipFrame) {
                    // A frame is on time within one frame period, 33333 µs. With resumeTime 66000,
                    // pts 90000 differs by 24000 and is played; pts 20000 differs by 46000 and is
                    // below resumeTime, so the next branch treats it as late. Clearing
                    // leftFrameReady marks the frame consumed.
                    if (leftNewFrame && leftFrameReady && (Math.abs(leftFramePts - resumeTime) <= 33333)) {
                        callCtrLeftPlay = true;
                        leftFrameReady = false;
                    } else if (leftFrameReady && (leftFramePts < resumeTime || !leftNewFrame)) {
                        Logger.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on LEFT! IntoPlay="+ currentTime+ " Value=" + Math.abs(leftFramePts - resumeTime)+" Media="+leftTrackSection.getMediaType());
                        callCtrLeft = true;
                        leftFrameReady = false;
                    } else if (leftFrameReady && !leftExtractor.isPlaying()) {
                        callCtrLeft = true;
                        leftFrameReady = false;
                    }


                    if (rightNewFrame && rightFrameReady && (Math.abs(rightFramePts - resumeTime) <= 33333)) {
                        callCtrRightPlay = true;
                        rightFrameReady = false;
                    } else if (rightFrameReady && (rightFramePts < resumeTime || !rightNewFrame)) {
                        Logger.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on RIGHT! IntoPlay=" + currentTime + " Value=" + Math.abs(rightFramePts - resumeTime) + " Media="+rightTrackSection.getMediaType());
                        callCtrRight = true;
                        rightFrameReady = false;

                    } else if (rightFrameReady && !rightExtractor.isPlaying()) {
                        callCtrRight = true;
                        rightFrameReady = false;
                    }
                }
                // Cleared every step; set again below only when audio is late.
                skipFrame = false;
                // On-time audio is written normally. Late audio is still written but sets
                // skipFrame, which keeps the timeline in place and skips video checks next step so
                // audio can catch up.
                if (audioOutputReady && (Math.abs(audioPts - resumeTime) <= 33333)) {
                    callCtrAudio = true;
                    audioOutputReady = false;
                } else if (audioOutputReady && (audioPts < resumeTime)) {
                    callCtrAudio = true;
                    audioOutputReady = false;
                    skipFrame = true;
                }


            }

            // Render frames.
            if (((callCtrLeft && leftNewFrame) || (callCtrRight && rightNewFrame))) {

               if (callCtrLeft || callCtrRight)
                    controller.requestEncodeSection(currentTime, callCtrLeft, callCtrRight, leftTrackSection,rightTrackSection);
                if (callCtrLeft)
                    controller.requestWriteSample(leftExtractor,resumeTime +33000);
                if (callCtrRight)
                    controller.requestWriteSample(rightExtractor,resumeTime +33000);
            }
            // On-time frames use requestSectionUpdate, then each consumed sample is written with
            // resumeTime + 33000 as the target.
            if (callCtrLeftPlay || callCtrRightPlay) {
                controller.requestSectionUpdate(currentTime, callCtrLeftPlay, callCtrRightPlay,leftTrackSection,rightTrackSection);
            }
            if (callCtrLeftPlay) {
                controller.requestWriteSample(leftExtractor,resumeTime +33000);
            }
            if (callCtrRightPlay) {
                controller.requestWriteSample(rightExtractor,resumeTime +33000);
            }
            if (callCtrAudio) {
                controller.requestWriteSample(audioExtractor,resumeTime +33000);
            }
            // Sent once, the first step after currentTime passes startFrame, and only when an
            // output file was given.
            if (!outputStarted && (currentTime > startFrame)) {
                if (outputFile != null) {
                    controller.requestOverlay(outputFile.toString());
                    outputStarted = true;
                }
            }

            // The timeline advances only when no video frame was late and audio did not skip.
            // Otherwise resumeTime stays, so the same slot is retried and photo sections have
            // their timestamps reset.
            if (((!callCtrLeft && !callCtrRight && !skipFrame))) {
                resumeTime += 33000;

            } else {
                if (!skipFrame) {
                    if (((callCtrLeft || callCtrRight) && leftTrackSection != null && leftTrackSection.getMediaType() == VisualTrackSection.MediaType.photo)) {
                        leftExtractor.resetPhotoTimestamp();
                    }
                    if (((callCtrLeft || callCtrRight) && rightTrackSection != null && rightTrackSection.getMediaType() == VisualTrackSection.MediaType.photo)) {
                        rightExtractor.resetPhotoTimestamp();
                    }
                    Logger.debug("RP-RT-Engine","RTEncoder not moving forward with timeline as frame was dropped. Trying to catch up on sync");
                }
            }

            // currentTime is kept in milliseconds, e.g. resumeTime 99000 gives 99.
            currentTime = resumeTime / 1000;

        }



    }



    private int waitCount = 0;
    private boolean skipFrame = false;
    /**
     * Busy loop with no delay of its own; the pacing comes from encodeStep sleeping 4 ms whenever
     * it waits.
     */
    private void encodeLoop() {
        while (playing) {
            encodeStep();
        }
        Logger.debug("RP-RT-Engine", "RTEncoder loop finished");
    }

    /**
     * Any Throwable from the loop, including the watchdog exception, is logged and reported as
     * -3002 with the current timeline position.
     */
    protected void startEncodingThread() {
        new Thread("Encoder Loop") {
            @Override
            public void run() {
                try {
                    encodeLoop();
                } catch (Throwable t) {
                    Logger.error("RP-RT-Engine","Error occured in RTEncoder loop: ",t);
                    if (errorListener != null)
                        {
                            errorListener.onError(mediaProducer,-3002,(int)currentTime);
                        }
                }
            }
        }.start();
    }
    // Stops the video and audio recorders and reports completion
    public void stopRecording() {

        // Video is stopped before audio, each waiting up to 2000 ms. Setting each recorder to null
        // makes a repeated call do nothing.
        if (videoRecorder != null) {
            Logger.info("RP-RT-Engine", "RTEncoder stopping recorder, VideoEncoder=" + videoRecorder);
            videoRecorder.requestStop();
            Logger.info("RP-RT-Engine", "waiting for video recorder to stop...");
            videoRecorder.awaitStopped(2000);
            videoRecorder = null;
        }
        if (audioRecorder != null) {
            Logger.info("RP-RT-Engine", "RTEncoder stopping recorder, AudioEncoder=" + audioRecorder);
            audioRecorder.requestStopRecording();
            Logger.info("RP-RT-Engine", "waiting for audio recorder to stop...");
            audioRecorder.awaitStop(2000);
            // Completion and the watermark stop callback sit inside the audio branch, so they fire
            // only when an audio recorder still exists.
            if (completionListener != null)
                completionListener.onCompletion(new MediaProducerWrapper(this));
            if (watermarkCallback != null) {
                watermarkCallback.onPlaybackStopped(true);
            }
            audioRecorder = null;

        }
    }

    @Override
    public void release() {
        // Set before the thread starts so a prepare called meanwhile waits for the release to
        // finish.
        resourcesReleasing = true;
        new Thread("EncoderReleaseThread") {
            @Override
            public void run() {
                try {
                    if (playing)
                        stopFrames();
                    releaseWakeLock(wakeLock);
                    if (audioExtractor != null) {
                        audioExtractor.releaseCodec();
                    }
                    clearListeners();
                    Logger.info("RP-RT-Engine","RTEncoder Release completed");
                } catch (Throwable t) {
                    Logger.error("RP-RT-Engine", "Error occured releasing RTEncoder " + t.getMessage());
                    t.printStackTrace();
                    if (errorListener != null) {
                        errorListener.onError(mediaProducer, -3003, (int) currentTime);
                    }
                } finally {
                    // Runs in finally so the previous instance is resumed even when release fails.
                    resumePreviousInstance();
                }

            }
        }.start();
    }

    /**
     * Encoding runs from the start to the end of the composition.
     */
    @Override
    public void seekTo(int position) {
        // Every call throws; this engine only encodes forward from the start.
        throw new RuntimeException("This method is not allowed on current implementation!");
    }

    @Override
    public void stop() {
        stopFrames();
    }

    @Override
    public void prepare() {

        try {
            Logger.info("RP-RT-Engine","RTEncoder Async preparation started...");
            // Runs before computeStartFrame and before any encoder resource is created.
            suspendPreviousInstance();

            long startPrepWait = System.currentTimeMillis();
            // Polls every 50 ms for up to 5000 ms; on timeout reports -3001 and returns without
            // preparing anything.
            while (resourcesReleasing) {
                Logger.warn("RP-RT-Engine","RTEncoder Delaying async preparation until previous release completes...");
                try {
                    Thread.sleep(50);
                    if (Math.abs(System.currentTimeMillis() - startPrepWait) > 5000) {
                        Logger.error("RP-RT-Engine","Error while preparing encoder: previous release wait timeout");
                        if (errorListener != null) {
                            errorListener.onError(mediaProducer, -3001, -1L);
                        }
                        return;
                    }
                } catch (InterruptedException e) {
                }
            }

            if (audioTrack.getType() == AudioTrack.AudioTrackType.RecordingNarration) {
                throw new RuntimeException("Encoder does not support Audio Recording!");
            }
            wakeLock = createWakeLock();

            // Must run after suspendPreviousInstance, because it reads the right video track's first
            // section.
            startFrame = computeStartFrame();

            // Reset so each preparation sends its own overlay request.
            outputStarted = false;
             audioExtractor =
                    new AudioExtractor(this,  audioTrack);

            try {
                // The source must be open at position 0 before its sample rate and channel count
                // can be read for setupEncoder.
                audioExtractor.openSource(0L,activity);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            int sampleRate = audioExtractor.getSampleRate();
            int channelCount = audioExtractor.getChannelCount();
            Logger.info("RP-RT-Engine", "Determined input audio sample rate: " +sampleRate);
            setupEncoder(eglCore, sampleRate, channelCount);

            // Composition output is rendered into the encoder's input surface instead of a display
            // surface.
            setWindowSurface(encoderSurface);

            // Decoded audio goes straight to the audio encoder.
            audioExtractor.setAudioSink(audioRecorder);
            videoRecorder.signalFrameAvailable();
            // A narration track is rejected before the encoder is created. The exception
            // is reported as -3001 by the catch below.
            if (audioTrack.getType() == AudioTrack.AudioTrackType.RecordingNarration) {
                throw new RuntimeException("Encoder does not support Audio Recording!");
            } else {
                audioRecorder.requestDrain();
            }

            windowSurface.setEnabled(false);
            displayTarget = new GlRenderer(filter, RealTimesTransition.BLEND);
            displayTarget.initialize();


            // Start the composition thread
            helper = new CompositionThread(windowSurface, videoRecorder,
                    windowSurface.getWidth(), windowSurface.getHeight(),
                    transcodeProfile, overlayTrack);
            helper.setName("Composition Thread");
            helper.start();
            // Blocks until the composition thread has started so getSurface returns its surface.
            helper.awaitStarted();

            visualSurface = helper.getSurface();
            visualSurface.setRenderer(displayTarget);
            windowSurface.getEglCore().releaseContext();


        }
        catch (Throwable t) {
            // Any failure during synchronous preparation is reported as -3001 and returns before
            // prepareVisuals is started.
            Logger.error("RP-RT-Engine","Error while preparing RTEncoder ", t);
            if (errorListener != null) {
                errorListener.onError(mediaProducer,-3001,-1L);
            }
            return;
        }
        // prepareVisuals runs off the caller's thread; its failures are reported as -3001 with the
        // current position.
        new Thread("CompositionEncoder prepare") {
            @Override
            public void run()
            {
                try {
                    prepareVisuals();
                } catch (Throwable t) {
                    Logger.error("RP-RT-Engine","Error occured preparing RTEncoder ",t);
                    if (errorListener != null) {
                        errorListener.onError(mediaProducer,-3001,(int)currentTime);
                    }
                }
            }
        }.start();

    }

    @Override
    public void onSeekComplete(MediaProducerWrapper mp) {

    }
    @Override
    public void clearListeners() {
        // Releases the encoder input surface before the base listeners are cleared; release calls
        // this from its background thread.
        if (encoderCore != null) {
            encoderCore.releaseInputSurface();
            encoderCore = null;
        }
        super.clearListeners();
    }

}
