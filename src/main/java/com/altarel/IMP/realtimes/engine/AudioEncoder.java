package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import logging.Logger;

import java.lang.ref.WeakReference;

/**
 * Encode audio using Android's AV encoder.
 *
 * Consumes PCM audio chunks, handle any real time scaling and passes them to AVEncoder.
 *
 * Includes an "encoder" thread that processes audio in background.
 */

public class AudioEncoder implements Runnable
{
    public class AudioChunk
    {
        public final byte[] data;
        public final long timestamp;
        public final float playbackRate;

        public AudioChunk(final byte[] data, final long timestamp, final float playbackRate)
        {
            this.data = data;
            this.timestamp = timestamp;
            this.playbackRate = playbackRate;
        }
    }

    private final Object stateLock = new Object(); //  used to synchronize thread state
    private volatile EncoderHandler handler; // handler for the encoder
    private final Object handlerLock = new Object(); //  used to protect the handler
    private boolean ready; // boolean flag indicating whether the encoder is ready
    private boolean running; // boolean flag indicating whether the encoder is running
    private boolean stopRequested; // boolean flag indicating that the stop is in progress and has been requested 
    private AVEncoderCore encoderCore; // the AVEncoderCore (which talks to AVEncoder)
    /**
     * Counted only by queueAudio's wait loop.
     */
    private int queueWaitCount = 0;

    /**
     * Starts the encoder thread and waits until it is ready.
     */
    public AudioEncoder(AVEncoderCore avCoreEnc)
    {
        Logger.debug("RP-RT-Engine", "AudioEncoder: startRecording()");
        this.encoderCore = avCoreEnc;
        // Starts the encoder thread and blocks until run() has created the handler, so messages
        // can be sent as soon as the constructor returns. Interrupts are ignored and the wait
        // resumes.
        synchronized ( handlerLock ) // Anchor thread for synchronized exit
        {
            if( !running )
            {
                running = true;
                stopRequested = false;
                (new Thread(this, "AudioEncoder")).start();
                // The loop guards against spurious wakeups; ready is set under this same lock in
                // run().
                while ( !ready ) // Wait for signal that encoder thread is ready
                    try
                    {
                        handlerLock.wait(); // Wait for the readyOrStopped event
                    } catch( InterruptedException e )  {   }
            }
            else
               Logger.warn("RP-RT-Engine", "AudioEncoder thread already running");
           }
    }

    /**
     * Tells the encoder loop to signal AVEncoder of end of data.
     */
    private void handleStopAudio()
    {
        Logger.debug("RP-RT-Engine", "AudioEncoder handle StopAudio");

        // An empty buffer carries the end-of-stream flag, and the final drain then collects the
        // remaining output.
        encoderCore.fillAudioEncoder(new byte[0], 0, true); // Send zero bytes PCM audio data to encoder, with the end-of-stream flag set
        encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, true); // Drain the encoder

        // Keeps handleStopRecording from sending end-of-stream a second time.
        stopRequested = true; // Record that drain is complete
    }

    /**
     * Handles a frame of audio data, scaling it first when its playback rate is not 1. A null chunk only drains the encoder.
     */
    private void handleAudioFrame(AudioChunk audioChunk)
    {
                // Is this the first frame?
        if( audioChunk == null )
        {
            // A null chunk comes from requestDrain: output is drained without ending the stream.
            Logger.info("RP-RT-Engine", "Audio encoder initial draing (starting)");
            // Make sure to provide the encoder with available buffers (1st: w/drain)
            encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, false);
        } 
        else
        {   if ( audioChunk.playbackRate != 1.0F ) 
               {
                  // Rate-scaled data keeps the chunk's original timestamp.
                  final byte[] audioData = encoderCore.scalePcm(audioChunk.data, audioChunk.playbackRate);
                  encoderCore.fillAudioEncoder(audioData, audioChunk.timestamp, false);
               }
               else
                  encoderCore.fillAudioEncoder(audioChunk.data, audioChunk.timestamp, false);

        }
    }

    /**
     * Handles stop recording request.
     */
    private void handleStopRecording()
    {
        Logger.debug("RP-RT-Engine", "AudioEncoder handle StopRecording");

        // Order matters: end-of-stream and drain come before release, and release comes before
        // running is cleared, so awaitStop returns only after the encoder is freed.
        if( !stopRequested ) // if stop request has not yet been handled...
            handleStopAudio(); // ... drain it

        encoderCore.release();
        
        synchronized ( stateLock ) // Obtain monitor to notify thread of state change
        {
            running = false;
            Logger.info("RP-RT-Engine", "Total audio encoder queue waits (2ms): " + queueWaitCount);
            Logger.info("RP-RT-Engine", "Stop encoding completed");
            stateLock.notifyAll();
        }
    }

    /**
     * Tells the AudioEncoder to start accepting audio data.
     *
     * @param pcmData
     *            the actual PCM unmodified audio data extracted from the audio source
     * @param pTS
     *            the current audio presentation timestamp
     * @param playbackRate
     *            The playback rate for which PCM data frame should be scaled
     * @see AudioEncoder
     */
    public void queueAudio(final byte[] pcmData, final long pTS, float playbackRate)
    {
        // Before the thread is ready, or after it has exited, frames are dropped.
        final EncoderHandler h;
        synchronized ( handlerLock )
        {
            // Don't execute unless ready, e.g. thread is running and hasn't begun terminating.
            if (!ready) {
                Logger.warn("RP-RT-Engine", "Trying to start audio while encoder not ready.");
                return;
            }
            h = handler;
        }

            // Wait loop used to make sure we don't flood encoder queue
            while( h.hasMessages(EncoderHandler.MessageType.frameAudio) )
            {
                try
                {
                    // Back-pressure: the caller sleeps in 2 ms steps until no frame is pending, so
                    // at most one frame waits in the queue. The count is logged on stop.
                    queueWaitCount++;
                    Thread.sleep(2, 0); // Wait for about 2ms (wall-clock time)
                } catch( InterruptedException e )
                {
                }
            }


        h.sendMessage(h.obtainMessage(EncoderHandler.MessageType.frameAudio, new AudioChunk(pcmData, pTS, playbackRate))); // Request encoding of current audio frame
    }

    /**
     * Wait for encoder thread to finish.
     * 
     * @param msTimeout
     *            Timeout value, specified in milliseconds
     * @return true if encoder thread stopped.
     */
    public boolean awaitStop(long msTimeout) //join()
    {
        // With a positive timeout this waits once; if running is still true after that wake, it
        // returns false rather than waiting again. A timeout of zero or less waits indefinitely.
        // Interruption also returns false.
        synchronized ( stateLock )
        {
            while( running ) // Continue until the encoder thread has stopped
                try
                {
                    if( msTimeout <= 0 ) // Don't use timeout
                        stateLock.wait(); // Wait w/o timeout
                    else // Use timeout
                    {
                        stateLock.wait(msTimeout); // Wait w/timeout (x ms - elapsed time)

                        if( running ) // Exit try-catch if timed out
                        {
                            Logger.warn("RP-RT-Engine", "AudioEnc Waiting for stop elapsed allowed acceptable period");
                            return false;
                        }
                    }
                } catch( InterruptedException ignored )
                {
                    Logger.warn("RP-RT-Engine", "AudioEnc Waiting for stop interrupted!");
                    return false;
                }

            return true;
        }
    }

    /**
     * Tells the encoder thread to drain its buffer.
     */
    public void requestDrain()
    {
        final EncoderHandler h;
        synchronized ( handlerLock )
        {
            if( !ready ) // Only handle this if we're ready to
            {
                Logger.warn("RP-RT-Engine", "Trying to start audio while encoder not ready.");
                return;
            }
            h = handler;
        }

        h.sendMessage(h.obtainMessage(EncoderHandler.MessageType.audioDrain)); // Send object
    }

    /**
     * Tells the encoder thread to stop accepting audio data.
     */
    public void requestStopAudio()
    {
            // Meant to follow the last queued frame; handleStopRecording sends end-of-stream
            // itself if this was never handled.
            Logger.debug("RP-RT-Engine", "AudioEnc Sending StopAudio message");
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MessageType.audioStop));
    }

    /**
     * Tells the encoder thread to stop.
     */
    public void requestStopRecording()
    {
        Logger.debug("RP-RT-Engine", "AudioEnc Sending StopRecording message");
        handler.sendMessage(handler.obtainMessage(EncoderHandler.MessageType.stopRecording)); // Line up for Handler-thread
    }

    /**
     * Audio encoder thread definition.
     */
    @Override
    public void run()
    {
        Looper.prepare(); //also creates a MessageQueue for the thread

        synchronized ( handlerLock )
        {
            handler = new EncoderHandler(this); //create handler to handle encoder messages
            ready = true; // Signal that our encoder is ready
            handlerLock.notify(); // Notify anyone waiting for our state; start()
        }

        // Blocks processing messages until stopRecording calls quitSafely.
        Looper.loop();

        Logger.debug("RP-RT-Engine", "AudioEncoder thread exiting");
        // Clearing ready makes queueAudio and requestDrain return early after the thread exits.
        synchronized( handlerLock )
        {
            running = false;
            ready = false;
            handler = null;
        }
    }

    /**
     * Handles encoder state change requests. The handler is created on the encoder thread.
     */
    private static class EncoderHandler extends Handler
    {
        interface MessageType
        {
            public static final int stopRecording = 1;
            public static final int frameAudio = 3;
            public static final int audioDrain = 4;
            public static final int audioStop = 5;
        }

        /**
         * Weak so the handler and its queued messages do not keep the encoder reachable; once it
         * is collected, messages are dropped.
         */
        private WeakReference<AudioEncoder> encoderRef; // WeakReference to the audio encoder

        public EncoderHandler(AudioEncoder aEncoder)
        {
            encoderRef = new WeakReference<AudioEncoder>(aEncoder);
        }

        @Override
        public void handleMessage(Message msg)
        {

            int what = msg.what;
            Object obj = msg.obj;
            AudioEncoder aEnc = encoderRef.get();

            if( aEnc == null )
            {
                Logger.warn("RP-RT-Engine", "AudioEnc EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch( what )
            {
                case MessageType.frameAudio:
                    aEnc.handleAudioFrame((AudioChunk)obj);
                    break;

                case MessageType.stopRecording:
                    aEnc.handleStopRecording();
                    // Quitting ends Looper.loop() in run().
                    Looper.myLooper().quitSafely();
                    break;

                case MessageType.audioDrain:
                    aEnc.handleAudioFrame(null);
                    break;

                case MessageType.audioStop:
                    aEnc.handleStopAudio();
                    break;

                default:
                    // Unknown codes throw on the encoder thread.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }

    }

}
