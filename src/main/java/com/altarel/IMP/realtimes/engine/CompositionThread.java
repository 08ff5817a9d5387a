/*
 * Runs a dedicated Looper thread that owns the GL composition surface and carries out rendering
 * commands delivered through its RenderHandler. run() builds an EglVisualSurface in one of two
 * modes fixed by the constructor: shared with a VideoEncoderThread, or driven by a
 * ViewportListener. It then creates the handler, wakes awaitStarted() and loops until
 * shutdownThread() quits the looper. The protected methods are the message targets RenderHandler
 * calls on this thread, and each forwards to the surface or to a listener, encoder or extractor.
 * After the loop the surface is released, the EGL context is detached and, when releaseOnExit is
 * set, the window surface and its EglCore are released; the finally block marks the thread exited
 * so waiters wake even after a failure.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Looper;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.StoryTimeline;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;

import audio.playback.PositionListener;
import logging.Logger;

public class CompositionThread extends Thread
{
    private static final String TAG = "RP-RT-Engine";

    // Proxy object used to send commands
    private volatile RenderHandler handler;
    /**
     * Guards running and exited; awaitStarted() waits on it, and run() notifies it once on start
     * and again on exit.
     */
    private final Object startLock = new Object();
    /**
     * Guards surfaceCreated for the handoff from onSurfaceCreated() to awaitSurfaceCreated().
     */
    private final Object surfaceLock = new Object();
    private boolean running = false;
    private boolean surfaceCreated = false;
    /**
     * Set only in run()'s finally block, so awaitStarted() still returns when run() fails before
     * it sets running.
     */
    private boolean exited = false;

    // Current pipe mode
    private boolean sharedContextMode;

    // On-screen surface and boundaries
    private EglWindowSurface windowSurface;
    private int width;
    private int height;

    // Output surface (GPU)
    private EglVisualSurface surface;
    private final HelixVideoTranscoder.Profile profile;

    // Renderers
    private final StoryTimeline compositor;

    // Release EGL config & context when exiting the loop
    private boolean releaseOnExit;

    // Video Encoder Thread
    private VideoEncoderThread videoEncoder;
    /**
     * Set only by the non-shared constructor and stays null in shared-context mode.
     */
    private EglVisualSurface.ViewportListener config;

    /**
     * Runs on this thread through MESSAGE_ATTACH and hands the window surface to the composition
     * surface's clearSurface.
     */
    protected void attachWindowSurface()
    {
        surface.clearSurface(windowSurface);
    }

    /**
     * The flag arrives as message arg1: any nonzero value enables, 0 disables. The second redraw
     * argument is always false here.
     */
    protected void setSurfaceEnabled(int flag)
    {
        boolean enabled = (flag != 0);
        surface.redraw(enabled, false);
    }

    /**
     * Only logs; width and height keep their constructor values.
     */
    protected void surfaceChanged(int width, int height)
    {
        Logger.debug(TAG, "Composition Thread -> surfaceChanged " + width + "x" + height);
    }

    public void setFilter(RealTimesFilter filter)
    {
        surface.setFilter(filter);
    }


    public void setTransition(RealTimesTransition transition)
    {
        surface.setTransition(transition);
    }

    protected void extractFrame(PhotoExtractor extractor)
    {
        // Takes the engine-wide staticLock so that making the window surface current and uploading
        // the texture happen as one step against other users of the same lock.
        synchronized (RealTimesEngine.staticLock)
        {
            windowSurface.makeCurrent(false);
            extractor.uploadToTexture();
        }
    }

    /**
     * Reached through MESSAGE_STOP_ENCODING, so stopRecording runs on this thread after any
     * section messages queued before it.
     */
    protected void stopEncoder(RealTimesEncoder encoder)
    {
        encoder.stopRecording();
    }

    /**
     * Takes the same SectionRequest payload as encodeSection, but passes it whole to setFrame
     * instead of unpacking it into dropFrames.
     */
    protected void updateSections(SectionRequest request)
    {
        surface.setFrame(request);
    }

    /**
     * Delivers the timestamp on this thread, so the listener is called in order with the rendering
     * messages queued before it.
     */
    protected void writeSample(TimedSample s)
    {
        s.sample.onPosition(s.timestamp);
    }

    /**
     * Both overlay text and overlay objects arrive here under MESSAGE_SET_OVERLAY and are passed
     * on unchanged.
     */
    public void setOverlay( Object overlay )
    {
        surface.saveFrame(overlay);
    }


    /**
     * Read in run() only after the looper quits, so a change made before shutdown decides the EGL
     * release. Both constructors default it to true.
     */
    public void setReleaseOnExit(boolean releaseOnExit) {
        this.releaseOnExit = releaseOnExit;
    }

    /**
     * Immutable pair carried in Message.obj so the listener and its timestamp travel as one
     * message.
     */
    public static class TimedSample
    {
        public final PositionListener sample;
        public final long timestamp;

        public TimedSample(PositionListener sample, long timestamp)
        {
            this.sample = sample;
            this.timestamp = timestamp;
        }
    }

    /**
     * Immutable bundle of one section request's arguments, so they fit in a single Message.obj.
     * Both section update and section encode messages use it.
     */
    public static class SectionRequest
    {
        public final VisualTrackSection firstSection;
        public final VisualTrackSection secondSection;
        public final long timeUs;
        public final boolean startsTransition;
        public final boolean endsTransition;

        public SectionRequest(long timeUs, boolean startsTransition, boolean endsTransition, VisualTrackSection first, VisualTrackSection second)
        {
            this.timeUs = timeUs;
            this.startsTransition = startsTransition;
            this.endsTransition = endsTransition;
            this.firstSection = first;
            this.secondSection = second;
        }
    }

    /**
     * Null until run() has created the handler; call awaitStarted() first.
     */
    public RenderHandler getHandler()
    {
        return handler;
    }

    /**
     * Same lock and make-current step as extractFrame, then unloads the texture at the index taken
     * from MESSAGE_SEEK_TO's arg1.
     */
    protected void extractFrameAt(int index)
    {
        synchronized (RealTimesEngine.staticLock)
        {
            windowSurface.makeCurrent(false);
            PhotoExtractor.unloadTexture(index);
        }
    }

    protected void encodeSection(SectionRequest request)
    {
        surface.dropFrames(
                request.timeUs,
                request.startsTransition,
                request.endsTransition,
                request.firstSection,
                request.secondSection);
    }

    public EglVisualSurface getSurface()
    {
        return surface;
    }

    /**
     * Looper.myLooper() is the calling thread's looper, so this must run on the composition
     * thread, as it does through MESSAGE_SHUTDOWN. quitSafely lets messages already due be handled
     * before loop() returns.
     */
    protected void shutdownThread()
    {
        synchronized (startLock)
        {
            if (!running)
            {
                return;
            }
        }
        Logger.debug(TAG, "Composition thread shutdown");
        Looper.myLooper().quitSafely();
    }

    /**
     * Textures are created before the flag is set, so awaitSurfaceCreated() only returns after
     * createTextures has finished. notify wakes a single waiter.
     */
    public void onSurfaceCreated()
    {
        Logger.debug(TAG, "Composition Thread -> surfaceCreated");

        surface.createTextures();

        synchronized (surfaceLock)
        {
            surfaceCreated = true;
            surfaceLock.notify();
        }
    }

    /**
     * Waits with no timeout and swallows interrupts, so it blocks until onSurfaceCreated() runs.
     */
    public void awaitSurfaceCreated()
    {
        synchronized (surfaceLock)
        {
            while (!surfaceCreated)
            {
                try
                {
                    surfaceLock.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            // Must precede creating RenderHandler, whose implicit Handler constructor binds to the
            // current thread's looper.
            Looper.prepare();

            // Creates input/output surfaces
            surface = sharedContextMode ? new EglVisualSurface(windowSurface, videoEncoder, width, height, compositor, profile) : new EglVisualSurface(windowSurface,  width, height, compositor, profile, config );

            // The handler is created after the surface, so no message can reach a method that uses
            // the surface before the surface exists.
            handler = new RenderHandler(this);

            // running is published only after handler is assigned, so awaitStarted() returning
            // with running true means getHandler() is non-null.
            synchronized (startLock)
            {
                running = true;
                startLock.notify();
            }
            // Blocks until shutdownThread() quits the looper; the cleanup below then runs on this
            // thread.
            Looper.loop();
            Logger.debug(TAG, "Composition thread looper quit");

            surface.release();

            // If the window surface or its EglCore is null, this only logs; the release block
            // below still runs when releaseOnExit is set.
            if (windowSurface != null && windowSurface.getEglCore() != null)
                windowSurface.getEglCore().makeNothingCurrent();
            else
                Logger.error(TAG, "Warning! Did not succeed to make current surface not current!");


            if (releaseOnExit) {
                Logger.debug(TAG, "Starting to release EGL resources...");

                // A failed make-current or release check is caught and logged, so the EglCore
                // release after this block still runs.
                try {
                    windowSurface.makeCurrent(false);
                    EglCore.checkEglError("MakeDisplayCurrent");
                    windowSurface.releaseSurface();
                    EglCore.checkEglError("DisplaySurfaceRelease");
                } catch (Exception e) {
                    Logger.warn(TAG, "Failed to make OutputSurface current when releasing");
                }
                windowSurface.getEglCore().release();

                Logger.debug(TAG, "EGL resources released...");
            }

        }
        catch (Throwable t)
        {
            // Catches any Throwable, including one thrown while creating the surface;
            // awaitStarted() then returns through exited while the handler is still null.
            Logger.error(TAG, "Error in CompositionThread Main Method!");
            t.printStackTrace();
        }
        finally
        {
            // notifyAll wakes every awaitStarted() waiter, both on a normal exit and after an
            // error.
            synchronized (startLock)
            {
                running = false;
                exited = true;
                startLock.notifyAll();
            }
        }
    }

    /**
     * Returns once the thread is running or has already exited; interrupts are swallowed and the
     * wait continues.
     */
    public void awaitStarted()
    {
        synchronized (startLock)
        {
            while (!running && !exited)
            {
                try
                {
                    startLock.wait();
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }

    /**
     * Polls running every 50 ms instead of waiting on startLock, and gives up after more than 2500
     * ms (about 50 polls). It also returns at once when running is false, including before the
     * thread has started.
     */
    public void awaitShutdown()
    {
        long startTs = System.currentTimeMillis();
        while (true)
        {
            synchronized (startLock)
            {
                if (!running) return;
            }
            Logger.debug(TAG, "Waiting for compositionThread to quit...");
            try
            {
                Thread.sleep(50);
                // Math.abs makes the limit trip whether the clock moves forward or back by more
                // than 2500 ms.
                if (Math.abs(System.currentTimeMillis() - startTs) > 2500) {
                    Logger.error(TAG, "Error while waiting for compositionThread to quit!");
                    break;
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the texture composition thread in shared-context mode, composing into the given
     *   window surface together with the video encoder thread.
     * @param outputSurface The output video surface
     */
    public CompositionThread(EglWindowSurface outputSurface, VideoEncoderThread videoEncoder, int width, int height, HelixVideoTranscoder.Profile profile, StoryTimeline compositor )
    {
        // Shared-context mode: the surface is built with the encoder thread, and config stays
        // null.
        sharedContextMode = true;

        this.windowSurface = outputSurface;
        this.videoEncoder = videoEncoder;
        this.width = width;
        this.height = height;
        this.compositor = compositor;
        this.profile = profile;
        this.releaseOnExit = true;
    }

    /**
     * Non-shared mode: the surface is built with the ViewportListener, and videoEncoder stays
     * null.
     */
    public CompositionThread(EglWindowSurface outputSurface, EglVisualSurface.ViewportListener config, int width, int height, HelixVideoTranscoder.Profile profile, StoryTimeline compositor )
    {
        sharedContextMode = false;

        this.windowSurface = outputSurface;
        this.width = width;
        this.height = height;
        this.compositor = compositor;
        this.profile = profile;
        this.releaseOnExit = true;
        this.config = config;
    }
}
