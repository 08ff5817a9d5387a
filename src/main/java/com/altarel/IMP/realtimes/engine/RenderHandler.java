/*
 * A Handler bound to the composition thread's looper that turns request calls from any thread into
 * Messages and replays them on that thread as CompositionThread method calls. Each request packs
 * its arguments into what, arg1 or obj, using SectionRequest or TimedSample when there are
 * several, and handleMessage dispatches on what. The owner is held weakly, and messages that
 * arrive after it has been collected are dropped with a warning. Exceptions thrown while handling
 * a message are logged so one failed message does not end the loop. requestShutdown waits up to
 * about 2.5 s for pending rendering messages to drain before queuing the shutdown.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;

import audio.playback.PositionListener;
import logging.Logger;

import java.lang.ref.WeakReference;

public class RenderHandler extends Handler
{
    /**
     * Weak so a queued message does not keep the CompositionThread reachable.
     */
    private WeakReference<CompositionThread> owner;

    /**
     * The implicit Handler() constructor binds to the constructing thread's looper, so this must
     * be built on the composition thread after Looper.prepare().
     */
    public RenderHandler(CompositionThread compositionThread) {
        owner = new WeakReference<>(compositionThread);
    }


    public void requestAttachWindow()
    {
        sendMessage(obtainMessage(MESSAGE_ATTACH));
    }

    /**
     * The index travels in arg1 and ends up in extractFrameAt.
     */
    public void requestSeekFrame(int index)
    {
        sendMessage(obtainMessage(MESSAGE_SEEK_TO, index, 0));
    }

    /**
     * Packs all five arguments into one SectionRequest; the composition thread applies it through
     * setFrame.
     */
    public void requestSectionUpdate(long timeUs, boolean startsTransition, boolean endsTransition, VisualTrackSection first, VisualTrackSection second)
    {
        sendMessage(obtainMessage(MESSAGE_SECTION_UPDATE, new CompositionThread.SectionRequest(timeUs, startsTransition, endsTransition, first, second)));
    }

    /**
     * Sends the "set filter" message.
     */
    public void requestSetFilter( RealTimesFilter filter)
    {
        sendMessage(obtainMessage(MESSAGE_SET_FILTER, filter));
    }
    /**
     * Sends the "set transition" message.
     */
    public void requestSetTransition( RealTimesTransition transition)
    {
        sendMessage(obtainMessage(MESSAGE_SET_TRANSITION, transition));
    }

    /**
     * Sends the "extract photo" message.
     */
    public void requestExtractPhoto( PhotoExtractor extractor )
    {
        sendMessage(obtainMessage(MESSAGE_EXTRACT_PHOTO, extractor));
    }

    /**
     * Sends the "stop encoder" message.
     */
    public void requestStopEncoder( RealTimesEncoder encoder )
    {
        sendMessage(obtainMessage(MESSAGE_STOP_ENCODING, encoder));
    }

    /**
     * Same payload as requestSectionUpdate, but the composition thread passes the fields to
     * dropFrames instead.
     */
    public void requestEncodeSection(long timeUs, boolean startsTransition, boolean endsTransition, VisualTrackSection first, VisualTrackSection second)
    {
        sendMessage(obtainMessage(MESSAGE_ENCODE_SECTION, new CompositionThread.SectionRequest(timeUs, startsTransition, endsTransition, first, second)));
    }

    /**
     * Sends the "set enabled" message; the flag is carried in arg1.
     */
    public void requestSetEnabled(boolean enable)
    {
        sendMessage(obtainMessage(MESSAGE_SET_ENABLED, (enable ? 1 : 0), 0));
    }

    /**
     * Passes the timestamp to the listener on the composition thread.
     */
    public void requestWriteSample( PositionListener sample, long timestamp )
    {
        sendMessage(obtainMessage(MESSAGE_WRITE_SAMPLE, new CompositionThread.TimedSample(sample, timestamp)));
    }

    /**
     *  Sends overlay text to the composition thread
     */
    public void requestOverlayText(String text)
    {
        // Uses the same what as requestOverlay, so text and overlay objects are both handled by
        // setOverlay.
        sendMessage(obtainMessage(MESSAGE_SET_OVERLAY, text));
    }

    /**
     *  Sends an overlay object to the composition thread
     */
    public void requestOverlay(Object overlay)
    {
        sendMessage(obtainMessage(MESSAGE_SET_OVERLAY, overlay));
    }

    /**
     * Send message to the composition thread to create textures
     */
    public void requestOnSurfaceCreated()
    {
        sendMessage(obtainMessage(MESSAGE_SURFACE_CREATED));
    }

    /**
     * Tells the composition thread's handler to shut down.
     */
    public void requestShutdown()
    {
        // Polls every 50 ms while any listed message is pending. After more than 2500 ms it logs
        // and returns without sending shutdown, so the thread keeps running. Messages whose what
        // is not listed do not delay the send.
        long startTs = System.currentTimeMillis();
        while ( hasMessages(MESSAGE_ATTACH) || hasMessages(MESSAGE_SECTION_UPDATE) || hasMessages(MESSAGE_ENCODE_SECTION)
                || hasMessages(MESSAGE_SET_ENABLED) || hasMessages(MESSAGE_SET_OVERLAY) || hasMessages(MESSAGE_SET_FILTER)
                || hasMessages( MESSAGE_EXTRACT_PHOTO) || hasMessages( MESSAGE_SEEK_TO))
        {
            Logger.debug(TAG, "Waiting to send compositionThread shutdown...");
            try
            {
                Thread.sleep(50);
                if ( Math.abs( System.currentTimeMillis() - startTs ) > 2500 )
                {
                    Logger.error(TAG, "Error while waiting for compositionThread shutdown request!");
                    return;
                }
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        // Queued after everything already pending, so earlier messages are handled before
        // shutdownThread runs.
        sendMessage(obtainMessage(MESSAGE_SHUTDOWN));
    }

    @Override
    public void handleMessage(Message msg)
    {
        int what = msg.what;

        CompositionThread transcoder = owner.get();
        // Messages that arrive after the owner has been collected are logged and dropped.
        if (transcoder == null) {
            Logger.warn(TAG, "RenderHandler.handleMessage: weak ref is null");
            return;
        }

        try
        {
            switch (what)
            {

                case MESSAGE_SURFACE_CREATED:
                    transcoder.onSurfaceCreated();
                    break;
                case MESSAGE_SURFACE_CHANGED:
                    transcoder.surfaceChanged(msg.arg1, msg.arg2);
                    break;
                case MESSAGE_SECTION_UPDATE:
                    transcoder.updateSections( (CompositionThread.SectionRequest)msg.obj);
                    break;
                case MESSAGE_ATTACH:
                    transcoder.attachWindowSurface();
                    break;
                case MESSAGE_SHUTDOWN:
                    transcoder.shutdownThread();
                    break;
                case MESSAGE_STOP_ENCODING:
                    transcoder.stopEncoder((RealTimesEncoder)msg.obj);
                    break;
                case MESSAGE_SET_ENABLED:
                    transcoder.setSurfaceEnabled(msg.arg1);
                    break;
                case MESSAGE_WRITE_SAMPLE:
                    transcoder.writeSample((CompositionThread.TimedSample)msg.obj);
                    break;
                case MESSAGE_ENCODE_SECTION:
                    transcoder.encodeSection((CompositionThread.SectionRequest)msg.obj);
                    break;
                case MESSAGE_EXTRACT_PHOTO:
                    transcoder.extractFrame((PhotoExtractor)msg.obj);
                    break;
                case MESSAGE_SEEK_TO:
                    transcoder.extractFrameAt(msg.arg1);
                    break;
                case MESSAGE_SET_FILTER:
                    transcoder.setFilter((RealTimesFilter)msg.obj);
                    break;
                case MESSAGE_SET_TRANSITION:
                    transcoder.setTransition((RealTimesTransition)msg.obj);
                    break;
                case MESSAGE_SET_OVERLAY:
                    transcoder.setOverlay(msg.obj);
                    break;
                default:
                    // The RuntimeException is caught below and logged like any other handler
                    // failure.
                    throw new RuntimeException("unknown message " + what);
            }

        } catch (Throwable t)
        {
            // Catching every Throwable keeps failures from leaving handleMessage and ending
            // Looper.loop() in CompositionThread.run().
            Logger.error(TAG, "Error while processing compositionThread message: " + what);
            Logger.exception( TAG, "compositionThread error: ", t );
        }
    }

    // Incoming messages
    public static final int MESSAGE_SEEK_TO = 16;
    public static final int MESSAGE_EXTRACT_PHOTO = 12;
    public static final int MESSAGE_SET_FILTER = 18;
    public static final int MESSAGE_SET_TRANSITION = 20;
    /**
     * handleMessage and requestShutdown compare these codes only for equality, so they just need
     * to differ from one another.
     */
    public static final int MESSAGE_SURFACE_CREATED = 0;
    private static final int MESSAGE_SURFACE_CHANGED = 1;
    private static final int MESSAGE_SECTION_UPDATE = 2;
    public static final int MESSAGE_ENCODE_SECTION = 13;
    private static final int MESSAGE_ATTACH = 7;
    private static final int MESSAGE_SHUTDOWN = 3;
    public static final int MESSAGE_STOP_ENCODING = 15;
    public static final int MESSAGE_SET_ENABLED = 17;
    public static final int MESSAGE_WRITE_SAMPLE = 10;
    public static final int MESSAGE_SET_OVERLAY = 19;

    private static final String TAG = "RP-RT-Engine";
}
