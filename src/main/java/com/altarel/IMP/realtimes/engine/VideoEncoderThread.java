/*
 * Runs a Looper thread that drains an AVEncoderCore's video output each time a frame is signalled,
 * and drains it a final time on stop. The constructor starts the thread and blocks until run() has
 * created the handler and set ready. signalFrameAvailable then keeps at most one frame message
 * queued, sleeping 2 ms per retry while one is still pending. requestStop queues a stop message
 * whose handler does the final drain, clears running, wakes awaitStopped and then quits the
 * looper. running is written under startLock in the constructor and run(), and under stopLock when
 * stop is handled.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import logging.Logger;

import java.lang.ref.WeakReference;

public class VideoEncoderThread implements Runnable {
    private static final String TAG = "RP-RT-Engine";
    private static final int MESSAGE_FRAME_AVAIL = 2;


    /**
     * True only between handler creation and loop exit; signalFrameAvailable ignores frames
     * outside that window.
     */
    private boolean ready;
    private AVEncoderCore encoderCore;

    // Video Encoder Thread
    private boolean running;
    private final Object stopLock = new Object();
    private final Object startLock = new Object();
    /**
     * Null until run() creates it and again after the loop exits.
     */
    private volatile EncoderHandler handler;

    /**
     * Counts the 2 ms sleeps in signalFrameAvailable; logged when stop is handled.
     */
    private int queueWaitCount = 0;

    /**
     * The handler is read under startLock, but the wait happens outside it. For example, if the
     * encoder thread is still busy with an earlier drain and its frame message is queued, the
     * caller sleeps in 2 ms steps until that message is taken, then adds exactly one.
     */
    public void signalFrameAvailable() {
        EncoderHandler h;
        synchronized (startLock) {
            if (!ready) {
                return;
            }
            h = handler;
        }

        // Wait until no frame available message is pending, then enqueue one
        while ( h.hasMessages( MESSAGE_FRAME_AVAIL ) )
        {
            try {
                queueWaitCount++;
                Thread.sleep(2, 0);
            } catch (InterruptedException e) {}
        }
        h.sendMessage(h.obtainMessage(MESSAGE_FRAME_AVAIL));
    }

    /**
     * A timeoutMs of zero or less waits with no limit. Otherwise a single timed wait is made, and
     * the method returns false if running is still true afterwards. Interrupts also return false;
     * true means handleStopRecording has finished.
     */
    public boolean awaitStopped( long timeoutMs )
    {
        synchronized (stopLock)
        {
            while ( running )
            {
                try
                {
                    if (timeoutMs <= 0)
                    {
                        stopLock.wait();
                    }
                    else
                    {
                        stopLock.wait(timeoutMs);
                        if ( running )
                        {
                            Logger.warn(TAG, "Video Encoder Waiting for stop elapsed allowed acceptable period");
                            return false;
                        }
                    }
                }
                catch (InterruptedException ex)
                {
                    Logger.warn(TAG, "Video Encoder Waiting for stop interrupted!");
                    return false;
                }
            }
            return true;
        }
    }

    public void requestStop()
    {
        Logger.debug(TAG, "Video Encoder Sending StopRecording message");
        handler.sendMessage(handler.obtainMessage( MESSAGE_REQUEST_STOP ) );
    }

    /**
     * The handler is assigned before ready under the same lock, so the constructor that wakes on
     * notify sees both.
     */
    @Override
    public void run()
    {
        Looper.prepare();

        synchronized (startLock) {
            handler = new EncoderHandler(this);
            ready = true;
            startLock.notify();    // signal the constructor
        }

        Looper.loop();

        Logger.debug(TAG, "Video Encoder thread exiting");

        // Clears the shared state after the loop, so later signalFrameAvailable calls return
        // early.
        synchronized (startLock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    /**
     * Passes true as the drain's second argument, unlike the per-frame drain, then clears running
     * and wakes every awaitStopped waiter.
     */
    private void handleStopRecording()
    {
        Logger.debug(TAG, "Video Encoder handle StopRecording");

        encoderCore.drainEncoder(AVEncoderCore.EncoderType.video, true);

        synchronized (stopLock)
        {
            running = false;
            Logger.info(TAG, "Total video encoder queue waits (2ms): " + queueWaitCount);
            Logger.info(TAG, "Stop video encoding completed");
            stopLock.notifyAll();
        }
    }

    private void drainEncoder()
    {
        encoderCore.drainEncoder(AVEncoderCore.EncoderType.video, false);
    }

    private static final int MESSAGE_REQUEST_STOP = 1;
    /**
     * Static with a weak reference, so queued messages do not keep the encoder thread object
     * reachable.
     */
    private static class EncoderHandler extends Handler
    {
        private WeakReference<VideoEncoderThread> encoderRef;

        public EncoderHandler(VideoEncoderThread thread)
        {
            encoderRef = new WeakReference<>(thread);
        }

        @Override
        public void handleMessage(Message msg)
        {
            int what = msg.what;

            VideoEncoderThread encoder = encoderRef.get();
            if (encoder == null) {
                Logger.warn(TAG, "Video Encoder Handler.handleMessage: encoder is null");
                return;
            }

            switch (what)
            {
                case MESSAGE_FRAME_AVAIL:
                    encoder.drainEncoder();
                    break;
                case MESSAGE_REQUEST_STOP:
                    encoder.handleStopRecording();
                    // Runs after handleStopRecording returns, so the final drain completes before
                    // the looper is asked to quit.
                    Looper.myLooper().quitSafely();
                    break;
                default:
                    // Not caught here, so an unknown what propagates out of handleMessage and out
                    // of Looper.loop() in run().
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

    /**
     * Constructor start the encoding thread
     */
    public VideoEncoderThread(AVEncoderCore videoEncoder)
    {
        // Starts the thread and blocks until run() sets ready; interrupts are swallowed and the
        // wait continues.
        Logger.debug(TAG, "VideoEncoder: startRecording()");
        encoderCore = videoEncoder;
        synchronized (startLock)
        {
            if ( !running )
            {
                running = true;
                new Thread(this, "VideoEncoder").start();
                while (!ready)
                {
                    try
                    {
                        startLock.wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            else
            {
                Logger.warn(TAG, "VideoEncoder thread already running");
            }
        }
    }
}
