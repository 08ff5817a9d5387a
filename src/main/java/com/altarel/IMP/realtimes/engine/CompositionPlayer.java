/*
 * Plays a Composition in real time by driving two video extractors (left and right), up to three
 * audio players and a GL composition thread from a time in nanoseconds passed to updatePlayback.
 * Preparation builds the audio players, renderer and CompositionThread, then runs prepareVisuals
 * on a separate thread. Once primary audio and the needed frames are ready, updatePlayback fixes
 * syncOrigin and from then on derives resumeTime in microseconds and currentTime in milliseconds.
 * Frames whose timestamps fall near resumeTime go to the controller, and a sync thread keeps the
 * audio players at currentTime. Seeks run on their own thread and end only after each producer
 * reports onSeekComplete; release runs on a ReleaseThread and sets the shared resourcesReleasing
 * flag that a later prepareAsync waits on.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;

import app.gl.GlRenderer;
import logging.Logger;
import audio.playback.NarrationRecorder;

public class CompositionPlayer extends RealTimesEngine implements EglVisualSurface.ViewportListener
{
    //Objects used for synchronisation
    private final Object seekLock = new Object();

    // Sync parameters
    protected volatile long syncOrigin = -1;

    // Seeking variables
    private volatile int pendingSeeks;

    /**
     * Passed as the producer in error and seek callbacks; clearListeners sets it to null.
     */
    private MediaProducerWrapper producerWrapper = new MediaProducerWrapper(this);

    private Thread syncThread;
    private Thread seekThread;
    private Thread prepareThread;

    private PowerManager.WakeLock wakeLock;
    /**
     * True when the caller's lock was already held on entry to prepareAsync.
     */
    private boolean wakeLockHeld;

    private ReleaseThread releaseThread;

    public CompositionPlayer(EglWindowSurface eglWindowSurface, Composition composition, Activity activity)
    {
        super(eglWindowSurface, composition, activity);

        secondaryMode = false;

        // Created here but started only in updatePlayback, once primary audio and the needed
        // frames are ready. It polls every 5 ms and pushes currentTime to each audio player
        // whenever it has changed while playing, so the audio follows the video clock.
        syncThread = new Thread("CP - SyncThread")
        {
            private long lastTime = -1;

            @Override
            public void run()
            {
                try
                {
                    while (syncOrigin >= 0)
                    {
                        if (primaryAudioPlayer == null)
                            break;

                        if (currentTime != lastTime && playing)
                        {
                            // Extractors receive the microsecond resumeTime, while the audio
                            // players below receive the millisecond currentTime.
                            leftExtractor.updateCurrentTime(resumeTime, false);
                            rightExtractor.updateCurrentTime(resumeTime, false);

                            primaryAudioPlayer.setPosition(currentTime);

                            if (secondaryAudioPlayer != null)
                                secondaryAudioPlayer.setPosition(currentTime);

                            if (tertiaryAudioPlayer != null)
                                tertiaryAudioPlayer.setPosition(currentTime);

                            // lastTime prevents repeated position updates while currentTime has
                            // not moved since the previous poll.
                            lastTime = currentTime;
                        }

                        try
                        {
                            Thread.sleep(5);
                        }
                        catch (InterruptedException disregard) { }
                    }
                }
                catch (Throwable throwable)
                {
                    Logger.exception("RP-RT-Engine", "Error occured in player sync thread: ", throwable);
                    throwable.printStackTrace();

                    // Any throwable ends the loop; the listener gets code -2004 with the current
                    // position in milliseconds.
                    if (errorListener != null)
                        errorListener.onError(producerWrapper, -2004, (int)currentTime);
                }
            }
        };
    }

    @Override
    protected void stopFrames()
    {
        super.stopFrames();
    }

    public void setFilter(RealTimesFilter filter)
    {
        Logger.info("RP-RT-Engine", "RTPlayer " + "Setting new filter: " + filter);

        controller.requestSetFilter(filter);

        if (paused)
            controller.requestSetEnabled(false);
    }

    public void setTransition(RealTimesTransition transition)
    {
        Logger.info("RP-RT-Engine", "RTPlayer " + "Setting new transition: " + transition);

        controller.requestSetTransition(transition);

        if (paused)
            controller.requestSetEnabled(false);
    }

    /**
     * Runs one playback tick: converts nanoTime to microseconds, handles pause and resume
     * bookkeeping, starts the clock when sources are ready, then releases frames whose timestamps
     * match the clock. Throwables are logged and swallowed, so a failed tick does not stop later
     * calls.
     */
    public void updatePlayback(long nanoTime)
    {
        try
        {
            long time = nanoTime / 1000;

            // On the first tick after a pause, the paused position is frozen into leftSeekTime;
            // leftSeekTime stays -1 while playing, so this runs once per pause.
            if (paused && leftSeekTime == -1 && !stopped)
            {
                leftSeekTime = resumeTime;
                Logger.info("RP-RT-Engine", "RTPlayer " + "Pausing at " + leftSeekTime / 1000);

                if (watermarkCallback != null && !seeking)
                    watermarkCallback.onPlaybackPaused();
            }

            if (!playing)
                return;

            // Example: paused at resumeTime 5,000,000 and resumed when time is 20,000,000;
            // syncOrigin becomes 15,000,000, so resumeTime computed below is 5,000,000 again and
            // playback continues where it stopped.
            if (!paused && leftSeekTime != -1) // Resumed
            {
                Logger.info("RP-RT-Engine", "RTPlayer " + "Resuming at " + leftSeekTime / 1000);

                if (watermarkCallback != null && !audioMuted)
                    watermarkCallback.onPlaybackStarted(true);

                // Re-sync timer
                syncOrigin = time - leftSeekTime;

                // Stop pausing
                leftSeekTime = -1;

                // Check if any section needs to be dropped
                boolean left = leftFrameReady && leftTrackSection != null && leftTrackSection.needsDrop();
                boolean right = rightFrameReady && rightTrackSection != null && rightTrackSection.needsDrop();

                // Sections reporting needsDrop are passed to requestEncodeSection with the
                // position in milliseconds.
                if (left || right)
                    controller.requestEncodeSection(resumeTime / 1000, left, right, leftTrackSection, rightTrackSection);
            }

            if (controller == null)
                return;

            // Check if both tracks are ready after start or seek
            if (syncOrigin == -1)
            {
                // Playback starts only when primary audio is prepared and each track's ready flag
                // equals whether it has a section at 0.
                boolean bothNeeded = leftVideoTrack.indexOfSectionAt(0) == 0;
                boolean rightNeeded = rightVideoTrack.indexOfSectionAt(0) == 0;

                // Example: if the left track has a section at 0 and the right does not, playback
                // starts only once leftFrameReady is true and rightFrameReady is false.
                if (primaryAudioPrepared && bothNeeded == leftFrameReady && rightNeeded == rightFrameReady)
                {
                    Logger.info("RP-RT-Engine", "RTPlayer " + "Both decoders ready at: " + time);
                    syncOrigin = time;

                    if (watermarkCallback != null)
                        watermarkCallback.onPlaybackStarted(false);

                    syncThread.start();
                }
            }

            // Are we ready to start playback
            if (syncOrigin >= 0)
            {
                // Recomputed on every tick that reaches here, whether paused or not.
                resumeTime = time - syncOrigin;
                currentTime = resumeTime / 1000;

                if (!paused)
                {
                    // Progress is throttled: leftPlayTime moves only after more than 50 ms of
                    // change, and the progress callback fires only after more than 500 ms since
                    // rightPlayTime. Example: with leftPlayTime at 1000, currentTime 1040 does
                    // nothing and 1051 updates it.
                    if (Math.abs(currentTime - leftPlayTime) > 50)
                    {
                        leftPlayTime = currentTime;

                        if (watermarkCallback != null)
                        {
                            if (Math.abs(currentTime - rightPlayTime) > 500)
                            {
                                rightPlayTime = currentTime;
                                watermarkCallback.onPlaybackProgressUpdate(currentTime, playbackDuration);
                            }

                            if (primaryAudioPlayer instanceof NarrationRecorder)
                                watermarkCallback.onRecordingProgressUpdate(((NarrationRecorder)primaryAudioPlayer).getAmplitude());
                        }
                    }
                }

                // Both sides are in milliseconds. The end sends a final full-progress update,
                // stops if still playing and returns, so no frame is written past the end.
                if (currentTime > playbackDuration)
                {
                    if (renderCallback != null)
                        applyLastFrameListener(renderCallback);

                    if (completionListener != null)
                        completionListener.onCompletion(new MediaProducerWrapper(this));

                    if (watermarkCallback != null)
                    {
                        watermarkCallback.onPlaybackProgressUpdate(playbackDuration, playbackDuration);
                        watermarkCallback.onPlaybackStopped(true);
                    }

                    if (playing)
                        stop();

                    return;
                }

                // Output next frames if ready
                boolean writeLeft = false;
                boolean writeRight = false;
                boolean audioLeftUsed = false;
                boolean audioRightUsed = false;

                synchronized (outputLock)
                {
                    long jitter = leftFramePts - resumeTime;

                    // A frame is taken when it is due (pts at or before resumeTime) or at most 33
                    // ms (33000 µs) early. Example: resumeTime 1,000,000 and pts 1,020,000 give
                    // jitter 20,000, so it is taken; pts 1,040,000 waits for a later tick.
                    if (leftFrameReady && (leftFramePts <= resumeTime || Math.abs(jitter) <= 33000))
                    {
                        leftFrameReady = false;
                        writeLeft = true;

                        // Because an early frame is accepted only within 33000, the 34000 test
                        // catches frames more than 34 ms late, plus frames that are not new.
                        // Unless audioMuted is set, such a frame is not shown, is counted in
                        // lostFrames and gets a fresh sample request below. Example: pts 900,000
                        // at resumeTime 1,000,000 gives jitter -100,000.
                        if (!audioMuted && (Math.abs(jitter) > 34000 || !leftNewFrame))
                        {
                            Logger.warn("RP-RT-Engine", "Jitter too high on LEFT! IntoPlay=" + currentTime
                                    + " Value=" + jitter + " Media=" + leftTrackSection.getMedia() + " FrameFresh=" + leftNewFrame);
                            writeLeft = false;
                            audioLeftUsed = true;
                            lostFrames++;
                        }
                    }
                }

                synchronized (outputLock)
                {
                    long jitter = rightFramePts - resumeTime;

                    // Same acceptance and rejection rules as the left block, applied to the right
                    // track's timestamp.
                    if (rightFrameReady && (rightFramePts <= resumeTime || Math.abs(jitter) <= 33000))
                    {
                        rightFrameReady = false;
                        writeRight = true;

                        if (!audioMuted && (Math.abs(jitter) > 34000 || !rightNewFrame))
                        {
                            Logger.warn("RP-RT-Engine", "Jitter too high on RIGHT! IntoPlay=" + currentTime
                                    + " Value=" + jitter + " Media=" + rightTrackSection.getMedia() + " FrameFresh=" + rightNewFrame);
                            writeRight = false;
                            audioRightUsed = true;
                            lostFrames++;
                        }
                    }
                }

                if (audioLeftUsed || audioRightUsed)
                {
                    // Check if any section needs to be dropped
                    if ((audioLeftUsed && leftNewFrame) || (audioRightUsed && rightNewFrame))
                    {
                        controller.requestEncodeSection(resumeTime / 1000, audioLeftUsed && leftNewFrame,
                                audioRightUsed && rightNewFrame, leftTrackSection, rightTrackSection);
                    }

                    // Each next-sample request targets 16 ms (16000 µs) past the current position.
                    if (audioLeftUsed)
                        controller.requestWriteSample(leftExtractor, resumeTime + 16000);

                    if (audioRightUsed)
                        controller.requestWriteSample(rightExtractor, resumeTime + 16000);
                }

                if (writeLeft || writeRight)
                {
                    controller.requestSectionUpdate(resumeTime / 1000, writeLeft, writeRight, leftTrackSection, rightTrackSection);

                    // In one-frame mode a queued pendingSeek replaces the position after the frame
                    // is handed over, so the sample requests below use the seek target.
                    if (audioMuted && pendingSeek != -1)
                    {
                        resumeTime = pendingSeek;
                        currentTime = resumeTime / 1000;
                        pendingSeek = -1;
                    }

                    // Extract next frame
                    if (writeLeft)
                        controller.requestWriteSample(leftExtractor, resumeTime + 16000);

                    if (writeRight)
                        controller.requestWriteSample(rightExtractor, resumeTime + 16000);

                    // audioMuted marks a one-frame step: once one frame has been output, the flag
                    // is cleared and playback pauses again.
                    if (audioMuted)
                    {
                        audioMuted = false;
                        Logger.debug("RP-RT-Engine", "Pausing due to one frame playback at " + resumeTime
                                + " left=" + leftFramePts + " right=" + rightFramePts);
                        pause();
                    }
                }
            }
        }
        catch (Throwable x)
        {
            Logger.error("RP-RealTimes","Exception in CompositionPlayer loop: " + x.getMessage());
        }
    }

    /**
     * Runs on the seek thread; seekTime arrives in milliseconds and becomes microseconds here.
     */
    private void performSeek(long seekTime)
    {
        seekTime *= 1000;

        Logger.info("RP-RT-Engine", "RTPlayer " + "Seeking to " + seekTime / 1000);

        // Drop current frames
        boolean left = leftFrameReady && leftTrackSection.needsDrop();
        boolean right = rightFrameReady && rightTrackSection.needsDrop();

        // Drop checks use the old resumeTime, which is overwritten just below.
        if (left || right)
        {
            Logger.debug("RP-RT-Engine", "RTPlayer " + "Dropping frames sections: Left=" + leftTrackSection + " Right=" + rightTrackSection);
            controller.requestEncodeSection(resumeTime / 1000, left, right, leftTrackSection, rightTrackSection);
        }

        // Get new frames
        rightFrameReady = false;
        leftFrameReady = false;
        audioPts = -1;
        leftFramePts = -1;
        currentTime = seekTime / 1000;
        resumeTime = seekTime;
        // Because a later resume computes syncOrigin from leftSeekTime, playback continues from
        // the seek target rather than the old position.
        leftSeekTime = seekTime; // Set extraction so that it pauses at seek time

        // Pause if currently playing
        if (isPlaying())
            pause();

        try
        {
            Thread.sleep(160);
        }
        catch (InterruptedException disregard)
        {
        }

        // Written again after the 160 ms wait because updatePlayback recomputes resumeTime and
        // currentTime from syncOrigin on any tick that passes its playing check.
        currentTime = seekTime / 1000;
        resumeTime = seekTime;
        // With leftPlayTime at -1, the next unpaused tick at any position above 49 ms passes the
        // 50 ms progress check at once.
        leftPlayTime = -1;

        visualSurface.onSlideChanged((int)(seekTime / 1000));

        if (!secondaryMode)
        {
            // Three seeks are expected here: primary audio and both extractors; each extra audio
            // player adds one, so with both passthrough players the count is 5. In secondary mode
            // only the two extractors report.
            pendingSeeks = 3;

            if (secondaryAudioPlayer != null)
                pendingSeeks++;

            if (tertiaryAudioPlayer != null)
                pendingSeeks++;

            // The count is set before any seekTo call, so an early onSeekComplete decrements a
            // complete total instead of ending the seek too soon.
            primaryAudioPlayer.seekTo((int)(seekTime / 1000));

            if (secondaryAudioPlayer != null)
                secondaryAudioPlayer.seekTo((int)(seekTime / 1000));

            if (tertiaryAudioPlayer != null)
                tertiaryAudioPlayer.seekTo((int)(seekTime / 1000));
        }
        else {
            pendingSeeks = 2;
        }

        leftExtractor.seekTo((int)(seekTime / 1000));
        rightExtractor.seekTo((int)(seekTime / 1000));
    }

    /*
    * ReleaseThread is used to release the player outside of UI thread
    */
    private void releaseInternal()
    {
        // Teardown order: end the sync loop, stop frames, release resources and audio players,
        // report the stop, interrupt helper threads, then clear references. resumePreviousInstance
        // is in finally, so it runs even when teardown throws, and pairs with
        // suspendPreviousInstance in prepareAsync.
        try
        {
            // Set first so the sync loop's while condition fails on its next pass.
            syncOrigin = -1;

            // interrupt only cuts short the 5 ms sleep. The sync loop ends once syncOrigin is
            // negative, or when clearListeners below sets primaryAudioPlayer to null.
            syncThread.interrupt();
            syncThread = null;

            if (playing || paused)
                stopFrames();

            // A lock that was already held when passed to prepareAsync is not handed to
            // releaseResources. Only a lock this player created or found unheld is passed.
            if (wakeLockHeld)
                releaseResources(null);
            else
                releaseResources(wakeLock);

            // Players are released here before clearListeners sets their fields to null.
            if (primaryAudioPlayer != null)
            {
                primaryAudioPlayer.release();
            }

            if (secondaryAudioPlayer != null)
            {
                secondaryAudioPlayer.release();
            }

            if (tertiaryAudioPlayer != null)
            {
                tertiaryAudioPlayer.release();
            }

            if (watermarkCallback != null)
            {
                watermarkCallback.onPlaybackStopped(false);
            }

            try
            {
                if (seekThread != null)
                {
                    seekThread.interrupt();
                    seekThread = null;
                }
            } catch (Exception x) { }

            try
            {
                if (prepareThread != null)
                {
                    prepareThread.interrupt();
                    prepareThread = null;
                }
            } catch (Exception x) { }

            // Setting primaryAudioPlayer to null here also ends the sync loop if it is still
            // running.
            clearListeners();
        }
        catch (Throwable throwable)
        {
            Logger.exception("RP-RT-Engine", "Error occured in RTPlayer release: ", throwable);
            throwable.printStackTrace();

            if (errorListener != null)
                errorListener.onError(producerWrapper, -2003, (int)currentTime);
        }
        finally
        {
            resumePreviousInstance();
        }

        try
        {
            // releaseInternal runs on releaseThread when called from release, so this interrupts
            // the current thread just before it finishes.
            if (releaseThread != null)
            {
                releaseThread.interrupt();
                releaseThread = null;
            }
        } catch (Exception x) { }
    }

    /**
     * Waits for any earlier release, sets up the wake lock, audio players and composition thread,
     * then starts prepareVisuals on prepareThread. Errors are reported with code -2001.
     */
    public void prepareAsync(PowerManager.WakeLock pwl)
    {
        try
        {
            Logger.debug("RP-RT-Engine", "RTPlayer " + "Async preparation started...");

            // Wait if previous release has not completed yet
            suspendPreviousInstance();
            long timeStarted = System.currentTimeMillis();

            // Polls every 50 ms; after more than 5000 ms it reports -2001 and returns before any
            // player, renderer or prepare thread is created.
            while (RealTimesEngine.resourcesReleasing)
            {
                Logger.warn("RP-RT-Engine", "RTPlayer " + "Delaying async preparation until previous release completes...");

                try
                {
                    Thread.sleep(50);

                    if (Math.abs(System.currentTimeMillis() - timeStarted) > 5000)
                    {
                        Logger.error("RP-RT-Engine","Error while preparing encoder: previous release wait timeout");

                        if (errorListener != null)
                            errorListener.onError(producerWrapper, -2001, -1);

                        return;
                    }
                } catch (InterruptedException x) { }
            }

            if (pwl != null)
            {
                // A held caller lock is kept out of releaseResources later; an unheld or newly
                // created one is passed to it.
                wakeLock = pwl;
                wakeLockHeld = wakeLock.isHeld();
            }
            else
            {
                wakeLock = createWakeLock();
                wakeLockHeld = false;
            }

            // For a RecordingNarration track, a NarrationRecorder is the only audio source;
            // otherwise a music player is used, plus one passthrough player for each side whose
            // audio track has sections.
            if (audioTrack.getType() != AudioTrack.AudioTrackType.RecordingNarration)
            {
                primaryAudioPlayer = new AudioPlayer(audioTrack, activity, AudioPlayer.AudioPlayerType.StoryMusicPlayer, 1.0f);

                if (leftAudioTrack != null && leftAudioTrack.getSections().size() > 0)
                {
                    secondaryAudioPlayer = new AudioPlayer(leftAudioTrack, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);
                    secondaryAudioPlayer.setErrorListener(this);
                    secondaryAudioPlayer.setCompletionListener(this);
                    secondaryAudioPlayer.setSeekListener(this);
                    secondaryAudioPlayer.setPreparedListener(this);
                    secondaryAudioPlayer.prepare();
                }

                if (rightAudioTrack != null && rightAudioTrack.getSections().size() > 0)
                {
                    tertiaryAudioPlayer = new AudioPlayer(rightAudioTrack, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1.0f);
                    tertiaryAudioPlayer.setErrorListener(this);
                    tertiaryAudioPlayer.setCompletionListener(this);
                    tertiaryAudioPlayer.setSeekListener(this);
                    tertiaryAudioPlayer.setPreparedListener(this);
                    tertiaryAudioPlayer.prepare();
                }
            }
            else
            {
                primaryAudioPlayer = new NarrationRecorder(audioTrack);
            }

            // Listeners are attached before prepare so the prepared and error callbacks reach this
            // player.
            primaryAudioPlayer.setErrorListener(this);
            primaryAudioPlayer.setCompletionListener(this);
            primaryAudioPlayer.setSeekListener(this);
            primaryAudioPlayer.setPreparedListener(this);
            primaryAudioPlayer.prepare();

            windowSurface.setActive(false);

            displayTarget = new GlRenderer(filter, RealTimesTransition.BLEND);
            displayTarget.initialize();

            helper = new CompositionThread(windowSurface, this, windowSurface.getWidth(),
                    windowSurface.getHeight(), transcodeProfile, overlayTrack);
            helper.setName("Composition Thread");
            helper.start();
            // Waits for the composition thread to start before its surface is read and given the
            // renderer.
            helper.awaitStarted();

            visualSurface = helper.getSurface();
            visualSurface.setRenderer(displayTarget);

            // Detaches the EGL context from the calling thread once the GL setup is done.
            windowSurface.getEglCore().makeNothingCurrent();
        }
        catch (Throwable throwable)
        {
            Logger.error("RP-RT-Engine", "Error while preparing RTPlayer " + throwable.getMessage());
            throwable.printStackTrace();

            if (errorListener != null)
                errorListener.onError(producerWrapper, -2001, -1);
        }

        try
        {
            if (prepareThread != null)
            {
                prepareThread.interrupt();
                prepareThread = null;
            }
        } catch (Exception x) { }

        // prepareVisuals runs on its own thread so prepareAsync returns without waiting for it.
        prepareThread = new Thread(" CP - CompositionPlayer prepare")
        {
            @Override
            public void run()
            {
                try
                {
                    prepareVisuals();
                }
                catch (Throwable throwable)
                {
                    Logger.exception("RP-RT-Engine", "Error occured in RTPlayer preparation: ", throwable);
                    throwable.printStackTrace();

                    if (errorListener != null)
                        errorListener.onError(producerWrapper, -2001, (int)currentTime);
                }
            }
        };
        // Also starts when the try block above reported an error; only the release-wait timeout
        // returns before this point.
        prepareThread.start();
    }

    /**
     * Prepares without a wake lock of the caller's (one is created).
     */
    @Override
    public void prepare()
    {
        prepareAsync(null);
    }

    public void cancelProgressTimer()
    {
        // Same last-frame step as at completion, without stopping playback.
        if (renderCallback != null)
            applyLastFrameListener(renderCallback);
    }

    public void saveRecording()
    {
        // Saving is allowed only when the primary source is a NarrationRecorder, which
        // prepareAsync creates only for a RecordingNarration track.
        if (!(primaryAudioPlayer instanceof NarrationRecorder))
        {
            throw new RuntimeException("Invoking save() while player is not in recording mode");
        }

        ((NarrationRecorder)primaryAudioPlayer).saveNarration();
    }

    @Override
    public void release()
    {
        // Set synchronously before the thread starts, so a prepareAsync called right after release
        // waits for teardown.
        RealTimesEngine.resourcesReleasing = true;
        releaseThread = new ReleaseThread(this);
        releaseThread.start();
    }

    @Override
    public void pause()
    {
        // The wake lock is released before the base pause, and start acquires it before the base
        // start.
        RealTimesEngine.releaseWakeLock(wakeLock);
        super.pause();
    }

    @Override
    public void stop()
    {
        // Stops only frame output via stopFrames, not through the base stop.
        stopFrames();
    }

    @Override
    public void start()
    {
        RealTimesEngine.acquireWakeLock(wakeLock);
        super.start();
    }

    @Override
    public void onViewport(EglVisualSurface.Viewport size)
    {
        if (watermarkCallback != null)
        {
            // Forwards the viewport size from the visual surface to the watermark callback.
            watermarkCallback.onPlaybackSizeUpdate(size.width, size.height);
        }
    }

    @Override
    public void seekTo(final int seekTime)
    {
        // The lock covers only the check and the flag; a seek requested while one runs is logged
        // and dropped, not queued.
        synchronized (seekLock)
        {
            if (seeking || pendingSeeks > 0)
            {
                Logger.warn("RP-RT-Engine", "RTPlayer " + "Trying to seek while seek still in progress!");
                return;
            }

            seeking = true;

            try
            {
                if (seekThread != null)
                {
                    seekThread.interrupt();
                    seekThread = null;
                }
            } catch (Exception x) { }
        }

        // The seek thread is created outside seekLock; seeking is already true, so a concurrent
        // seekTo returns at the check above.
        seekThread = new Thread("CP - VideoPlayerSeek")
        {
            @Override
            public void run()
            {
                try
                {
                    performSeek(seekTime);
                }
                catch (Throwable throwable)
                {
                    Logger.exception("RP-RT-Engine", "Error occured during sync: ", throwable);
                    throwable.printStackTrace();

                    // Throwables from performSeek are reported with code -2004 and the current
                    // position in milliseconds.
                    if (errorListener != null)
                        errorListener.onError(producerWrapper, -2004, (int)currentTime);
                }
            }
        };
        seekThread.start();
    }

    @Override
    public void clearListeners()
    {
        super.clearListeners();

        if (primaryAudioPlayer != null)
        {
            primaryAudioPlayer.clearListeners();
            primaryAudioPlayer = null;
        }

        if (secondaryAudioPlayer != null)
        {
            secondaryAudioPlayer.clearListeners();
            secondaryAudioPlayer = null;
        }

        if (tertiaryAudioPlayer != null)
        {
            tertiaryAudioPlayer.clearListeners();
            tertiaryAudioPlayer = null;
        }

        // With controller null, later updatePlayback calls return at their controller check.
        helper = null;
        visualSurface = null;
        controller = null;

        producerWrapper = null;
        wakeLock = null;
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper producer)
    {
        synchronized (seekLock)
        {
            // Completions that arrive when no seek is running are logged and ignored.
            if (!seeking)
            {
                Logger.warn("RP-RT-Engine", "RTPlayer " + "Ignoring seek complete from producer " + producer.getProducer()
                        + " as seek is not in progress");
                return;
            }

            pendingSeeks--;

            Logger.debug("RP-RT-Engine", "RTPlayer " + "Received seek complete from producer " + producer.getProducer()
                    + " seeks waiting to complete: " + pendingSeeks);

            // The last report posts to the UI thread, and seeking stays true until that runnable
            // runs, so seekTo keeps refusing new seeks in between.
            if (pendingSeeks <= 0)
            {
                Logger.info("RP-RT-Engine", "RTPlayer " + "Seeking complete");

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized (seekLock)
                        {
                            try
                            {
                                if (watermarkCallback != null)
                                    watermarkCallback.onPlaybackProgressUpdate(currentTime, playbackDuration);

                                if (infoListener != null)
                                    infoListener.onSeekComplete(producerWrapper);

                                // Clearing seeking and pendingSeeks here re-enables seekTo only
                                // after the listeners have been told.
                                seeking = false;
                                pendingSeeks = 0;
                            }
                            catch (Throwable throwable)
                            {
                                Logger.exception("RP-RT-Engine", "Error occured completing sync ", throwable);

                                if (errorListener != null)
                                    errorListener.onError(producerWrapper, -2005, (int)currentTime);
                            }
                        }
                    }

                });
            }
        }
    }

    /**
     * Holds only the explicit owner reference and drops it once releaseInternal returns.
     */
    private static class ReleaseThread extends Thread
    {
        CompositionPlayer owner;

        public ReleaseThread(CompositionPlayer compositionPlayer)
        {
            super("CP - PlayerReleaseThread");
            owner = compositionPlayer;
        }

        @Override
        public void run()
        {
            try
            {
                owner.releaseInternal();
            }
            catch (Exception disregard) { }

            owner = null;
        }
    }

}
