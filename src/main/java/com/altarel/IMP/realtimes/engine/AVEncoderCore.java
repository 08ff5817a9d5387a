/*
 * Encodes frames drawn on a Surface into H.264 video and PCM chunks into AAC audio, and muxes both
 * into one MPEG-4 file. The constructor waits for any release still in progress (a static flag
 * shared by all instances), then configures and starts both encoders and creates the muxer.
 * Callers draw frames on getInputSurface(), push PCM through fillAudioEncoder, and call
 * drainEncoder for each type to move encoded samples into the muxer. The muxer starts only once
 * both encoders have reported an output format. A final drain per type with endOfStream marks that
 * stream drained, and release() waits for both before stopping the codecs and muxer.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import logging.Logger;

/**
 * This class wraps up the video and audio encoders and the muxer they write to.
 * <p/>
 * Video frames are fed to the input surface, PCM audio is fed through fillAudioEncoder().
 */
public class AVEncoderCore
{
    /**
     * Chooses which encoder, buffers, track index and last timestamp drainEncoder works on.
     */
    public static enum EncoderType
    {
        video,
        audio
    }

    // parameters for the encoder
    private static final String VIDEO_MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm"; // AAC
    /**
     * MediaFormat reads KEY_I_FRAME_INTERVAL in seconds, not frames.
     */
    private static final int IFRAME_INTERVAL = 5; // 5 seconds between I-frames
    /**
     * Microseconds for each dequeue call, so each wait lasts at most 10 ms.
     */
    private static final int TIMEOUT_USEC = 10000;

    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    /**
     * Both indexes stay -1 until drainEncoder sees that encoder's format change and calls
     * muxer.addTrack.
     */
    private int audioTrackIndex = -1;
    private int videoTrackIndex = -1;

    private Surface inputSurface;
    private MediaMuxer muxer;
    private MediaCodec.BufferInfo videoBufferInfo;
    private MediaCodec.BufferInfo audioBufferInfo;
    /**
     * These arrays are only filled below Lollipop; later versions fetch a buffer per index
     * instead.
     */
    private ByteBuffer[] audioOutputBuffers;
    private ByteBuffer[] videoOutputBuffers;
    private ByteBuffer[] audioInputBuffers;
    /**
     * Volatile because drainEncoder polls it while waiting for the other encoder's track to be
     * added.
     */
    private volatile boolean muxerStarted;
    private volatile int addedTrackCount;
    /**
     * Count of addTrack calls needed before muxer.start(): one video plus one audio track.
     */
    private int expectedTrackCount = 2;
    /**
     * Last written presentation time per track, used to clamp late samples during the final drain.
     */
    private long lastVideoTimestampUs;
    private long lastAudioTimestampUs;
    /**
     * Set when a final drain sees that encoder's end-of-stream buffer; release() polls both flags.
     */
    private volatile boolean audioDrained;
    private volatile boolean videoDrained;
    /**
     * Static, so it spans instances: a new core waits in its constructor while any instance is
     * inside release().
     */
    protected volatile static boolean releasing;

    // bookkeeping variables
    private boolean released;

    /**
     * Configures encoder and muxer state, and prepares the input Surface.
     */
    public AVEncoderCore(int width, int height,
            int videoBitRate,
            int videoFPS,
            int audioBitRate,
            int audioSampleRate,
            int audioChannelCount,
            File outputFile) throws IOException
    {
        // Polls every 50 ms for up to 5 seconds. An interrupted sleep skips the timeout check for
        // that round and the loop goes on.
        long enterTime=System.currentTimeMillis();
        while (true)
        {
            if (releasing == false)
            {
                break;
            }
            Logger.warn("RP-RT-Engine", "AV EncCore Delaying async preparation until previous release completes...");
            try
            {
                Thread.sleep(50);

                long timeElapsed=Math.abs(System.currentTimeMillis()-enterTime);
                if(timeElapsed>5000) {//something gone wrong, wait for max 5 seconds to release
                    Logger.error("RP-RT-Engine", "AV EncCore Error while preparing encoder: previous release wait timeout");
                    throw new RuntimeException("Error while preparing encoder: previous release wait timeout");
                }
            } catch (InterruptedException e)
            {
                // ignore
            }
        }


        // init
        addedTrackCount = 0; // increase after muxer.addTrack, where a track is started for each encoder
        // These BufferInfo objects are reused for every dequeueOutputBuffer call on their encoder.
        videoBufferInfo = new MediaCodec.BufferInfo();
        audioBufferInfo = new MediaCodec.BufferInfo();
        released = false;

        // prepare video encoder
        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        // COLOR_FormatSurface makes the encoder take its frames from the Surface created below
        // rather than from byte buffers.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, videoFPS);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Logger.debug("RP-RT-Engine","AV EncCore Video format: " + videoFormat);

        videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input Surface to be created after configure and before start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();

        // prepared stays false if anything below throws, so the finally block frees the codecs and
        // surface already built while the exception still reaches the caller.
        boolean prepared = false;
        try
        {
            // get output buffers for pre-Lollipop API versions
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                videoOutputBuffers = videoEncoder.getOutputBuffers();
            }

            // prepare audio encoder
            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, audioSampleRate, audioChannelCount);
            // Mono gets the AAC ELD profile, and two or more channels get AAC LC.
            if (audioChannelCount == 1)
            {
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
            } else
            { // 2 or higher
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            }
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitRate);
            // Asks for codec input buffers of 16384 bytes; each fillAudioEncoder chunk is copied
            // into one such buffer.
            audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                audioInputBuffers = audioEncoder.getInputBuffers();
                audioOutputBuffers = audioEncoder.getOutputBuffers();
            }

            // ready to create muxer after encoders and surface are created
            muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            prepared = true;
        } finally
        {
            // If MediaMuxer itself failed, both encoders are already started here and are released
            // without stop().
            if (!prepared)
            {
                if (inputSurface != null)
                {
                    inputSurface.release();
                    inputSurface = null;
                }
                videoEncoder.release();
                videoEncoder = null;
                if (audioEncoder != null)
                {
                    audioEncoder.release();
                    audioEncoder = null;
                }
            }
        }
        // Track indexes and muxerStarted start from a clean state for this instance's drains.
        videoTrackIndex = -1;
        audioTrackIndex = -1;
        muxerStarted = false;
    }

    /**
     * Returns the encoder surface.
     */
    public Surface getInputSurface()
    {
        return inputSurface;
    }

    /**
     * Drains all pending output from the encoder, and writes it to the muxer.
     */
    public void drainEncoder(EncoderType type, boolean endOfStream)
    {
        try
        {
            MediaCodec encoder;
            ByteBuffer[] encoderOutputBuffers;
            MediaCodec.BufferInfo bufferInfo;
            int trackIndex;
            long lastTimestampUs;
            // The chosen encoder's state is copied into locals, and the shared fields are written
            // back whenever they change below.
            if (type == EncoderType.video)
            {
                encoder = videoEncoder;
                encoderOutputBuffers = videoOutputBuffers;
                bufferInfo = videoBufferInfo;
                trackIndex = videoTrackIndex;
                lastTimestampUs = lastVideoTimestampUs;
            } else
            {
                encoder = audioEncoder;
                encoderOutputBuffers = audioOutputBuffers;
                bufferInfo = audioBufferInfo;
                trackIndex = audioTrackIndex;
                lastTimestampUs = lastAudioTimestampUs;
            }

            if (endOfStream)
            {
                Logger.info("RP-RT-Engine","Final DrainEncoder for " + type + " encoder");
            }

            // Only video is sent signalEndOfInputStream because its input is a Surface; audio's
            // end of stream arrives through the flag queued in fillAudioEncoder.
            if (endOfStream && type == EncoderType.video)
            {
                encoder.signalEndOfInputStream();
            }

            while (true)
            {
                // A normal drain loops until no output is ready. A final drain keeps looping until
                // the end-of-stream buffer appears.
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                // With endOfStream true, "try again" does not break, so the final drain keeps
                // polling in 10 ms steps.
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    // no output available yet
                    if (!endOfStream)
                    {
                        break; // out of while
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // The refreshed array is saved back to the field so the next call indexes the
                    // new buffers.
                    encoderOutputBuffers = encoder.getOutputBuffers();

                    if (type == EncoderType.video)
                    {
                        videoOutputBuffers = encoderOutputBuffers;
                    } else
                    {
                        audioOutputBuffers = encoderOutputBuffers;
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // should happen before receiving buffers.
                    // set up the muxer using the first output format that is specified.
                    if (muxerStarted == true)
                    {
                        throw new RuntimeException("format changed twice");
                    }
                    MediaFormat newFormat = encoder.getOutputFormat();
                    Logger.debug("RP-RT-Engine","encoder output format changed: " + newFormat);

                    // add the track, start the muxer once all tracks are added
                    trackIndex = muxer.addTrack(newFormat);
                    if (type == EncoderType.video)
                    {
                        videoTrackIndex = trackIndex;
                    } else
                    {
                        audioTrackIndex = trackIndex;
                    }
                    addedTrackCount++;
                    if (addedTrackCount == expectedTrackCount)
                    {
                        Logger.info("RP-RT-Engine","Starting media muxer");
                        muxer.start();
                        muxerStarted = true;
                    }
                } else if (encoderStatus < 0)
                {
                    Logger.warn("RP-RT-Engine", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                } else
                { // encoderStatus >= 0
                    ByteBuffer encoderOutputBuffer;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        encoderOutputBuffer = encoder.getOutputBuffer(encoderStatus);
                    } else
                    {
                        // Below Lollipop, encoderStatus indexes the cached output buffer array.
                        encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                    }

                    if (encoderOutputBuffer == null)
                    {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Zeroing size skips the write but still lets the buffer be released below.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                    {
                        // The codec config data was pulled out and fed to the muxer when we got
                        // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0)
                    {
                        // One track can produce samples before the other encoder has added its
                        // track. This polls every 50 ms for up to 5 seconds (or until release()
                        // finishes), and on timeout returns the buffer and leaves, dropping this
                        // sample.
                        if (muxerStarted == false && released==false)
                        {
                            long enterTime=System.currentTimeMillis();
                            while (muxerStarted == false  && released==false)
                            {
                                Logger.warn("RP-RT-Engine","waiting for muxer to start... VideoIdx="+this.videoTrackIndex+" AudioIdx="+audioTrackIndex);
                                try
                                {
                                    Thread.sleep(50);

                                    long timeElapsed=Math.abs(System.currentTimeMillis()-enterTime);

                                    if(timeElapsed>5000) { //something gone wrong, return to exit
                                        Logger.error("RP-RT-Engine","Error while waiting for muxer to start!");
                                        encoder.releaseOutputBuffer(encoderStatus, false);
                                        return;
                                    }
                                } catch (InterruptedException e)
                                {
                                }
                            }
                        }

                        // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
                        {
                            encoderOutputBuffer.position(bufferInfo.offset);
                            encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                        }

                        // Only in a final drain, a sample earlier than the last written one takes
                        // that last time. For example, last 2000000 and new 1990000 gives 2000000,
                        // so the track's times never go backwards.
                        if(endOfStream && bufferInfo.presentationTimeUs<lastTimestampUs){
                            Logger.warn("RP-RT-Engine","AV EncCore Fixing sample timestamp! New timestamp="+lastTimestampUs);
                            bufferInfo.presentationTimeUs=lastTimestampUs;
                        }
                        muxer.writeSampleData(trackIndex, encoderOutputBuffer, bufferInfo);
                        lastTimestampUs=bufferInfo.presentationTimeUs;
                        // The new timestamp is stored per type because the local copy is lost when
                        // the method returns.
                        if (type == EncoderType.video)
                        {
                            lastVideoTimestampUs=lastTimestampUs;
                        } else
                        {
                            lastAudioTimestampUs=lastTimestampUs;
                        }
                    }

                    // Every dequeued buffer goes back to the codec, whether or not it was written.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    // An end-of-stream buffer seen in a normal drain only ends the loop; just a
                    // final drain sets the drained flag that release() waits on.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    {
                        if (!endOfStream)
                        {
                            Logger.warn("RP-RT-Engine","AV EncCore reached end of stream unexpectedly");
                            break; // out of while
                        } else
                        {
                            Logger.info("RP-RT-Engine","AV EncCore end of " + type + " stream reached");

                            if (type == EncoderType.video)
                            {
                                videoDrained = true;
                            } else if (type == EncoderType.audio)
                            {
                                audioDrained = true;
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t)
        {
            Logger.error("RP-RT-Engine","Error in drainEncoder: " + t.getMessage());
        }
    }

    /**
     * Feeds PCM audio data to the audio encoder.
     */
    public void fillAudioEncoder(byte[] audioData, long presentationTimeUS, boolean endOfStream)
    {
        // feed PCM audio data to audio encoder
        try
        {
            // While no input buffer is free, audio output is drained to free codec buffers and the
            // dequeue is retried, giving up after about one second.
            int audioInputBufferIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
            long enterTime=System.currentTimeMillis();
            while(audioInputBufferIndex<0 ){
                drainEncoder(EncoderType.audio,false);
                audioInputBufferIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);

                long timeElapsed=Math.abs(System.currentTimeMillis()-enterTime);
                if(timeElapsed>1000) {//something gone wrong, wait for max 1 second to get free buffer space
                    Logger.error("RP-RT-Engine","AV EncCore Cannot get audio input buffer!");
                    throw new RuntimeException("Cannot get audio input buffer!");
                }
            }

            if (audioInputBufferIndex < 0)
            {
                Logger.error("RP-RT-Engine","AV EncCore Cannot get audio input buffer!");
                throw new RuntimeException("Cannot get audio input buffer!");
            } else
            {
                ByteBuffer inputBuffer;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    inputBuffer = audioEncoder.getInputBuffer(audioInputBufferIndex);
                } else
                {
                    inputBuffer = audioInputBuffers[audioInputBufferIndex];
                    inputBuffer.clear();
                }
                // The chunk is queued from offset 0 with its full length; audioData must fit in
                // the buffer's remaining space.
                inputBuffer.put(audioData);

                // With endOfStream true, this chunk carries the end-of-stream flag that a later
                // drainEncoder(audio, true) waits for.
                audioEncoder.queueInputBuffer(audioInputBufferIndex, 0, audioData.length, presentationTimeUS, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                // Until the audio track exists, draining right away lets the audio format change
                // reach the muxer early, so the muxer can start.
                if (audioTrackIndex < 0)
                {
                    drainEncoder(EncoderType.audio, false);
                }
            }
        } catch (Throwable t)
        {
            Logger.error("RP-RT-Engine","AV EncCore fillAudioEncoder exception");
            t.printStackTrace();
        }


    }

    /**
     * Scales 16-bit little-endian PCM samples by the given factor.
     */
    protected byte[] scalePcm(byte pcmAudioData[], float f)
    {
        // Each pair of bytes is one sample; the j++ inside the body plus the loop's own increment
        // step two bytes per pass.
        byte scaledAudioData[] = new byte[pcmAudioData.length];
        short samplePcm, result;

        for (int j = 0; j < pcmAudioData.length; j++)
        {
            // The low byte comes first, little-endian. Masking with 0xff drops sign extension, so
            // bytes 0x00 and 0x40 become 0x4000 = 16384.
            samplePcm = (short) pcmAudioData[j++];
            samplePcm &= 0x00ff;
            result = (short) (pcmAudioData[j] & 0x00ff);
            result = (short) ((result << 8) | samplePcm);

            // The product is clamped to the 16-bit range before narrowing to short. For example,
            // 16384 * 2 = 32768 becomes 32767.
            samplePcm = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, result * f));
            // The scaled sample is written back little-endian: the low byte at j - 1 and the high
            // byte at j.
            scaledAudioData[j - 1] = (byte) samplePcm;
            scaledAudioData[j] = (byte) (samplePcm >> 8);
        }

        return scaledAudioData;

    }

    /**
     * Releases inputSurface
     */
    public void releaseInputSurface()
    {
        // Nulling the field after release makes later calls do nothing.
        if (inputSurface != null)
        {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Releases encoder resources.
     */
    public void release()
    {
        // Set first so a constructor running at the same time waits until the finally block clears
        // it.
        releasing = true;
        try
        {
            //Let av encoders EOS drained before releasing
            long drainWaitStart = System.currentTimeMillis();
            // Waits for both final drains, polling every 5 ms for up to 5 seconds. An interrupt
            // restores the thread's interrupt status and proceeds to the teardown.
            while (!audioDrained || !videoDrained)
            {
                Logger.debug("RP-RT-Engine","Waiting for encoders to finish. Audio drained=" + audioDrained + " Video drained=" + videoDrained);
                if (Math.abs(System.currentTimeMillis() - drainWaitStart) > 5000)
                {
                    Logger.error("RP-RT-Engine","AV EncCore Timeout waiting for encoders to drain");
                    break;
                }
                try
                {
                    Thread.sleep(5);
                } catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (videoEncoder != null)
            {
                try
                {
                    // A flush failure is only logged, so stop and release still run.
                    videoEncoder.flush();
                } catch (Throwable f)
                {
                    Logger.error("RP-RT-Engine","Error flushing video encoder=" + f.getMessage());
                }
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder = null;
            }
            if (audioEncoder != null)
            {
                try
                {
                    audioEncoder.flush();
                } catch (Throwable f)
                {
                    Logger.error("RP-RT-Engine","Error flushing audio encoder=" + f.getMessage());
                }
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            }
            if (muxer != null)
            {
                // stop() is called only if the muxer was started, which needs both tracks to have
                // been added.
                if (muxerStarted)
                {
                    muxer.stop();
                }
                muxer.release();
                muxer = null;
            }
            // Setting this also ends any drainEncoder still waiting for the muxer to start.
            released = true;
        } catch (Throwable t)
        {
            Logger.exception("RP-RT-Engine","Error occured releasing AVEncoderCore ", t);
        } finally
        {
            // If an exception skipped the normal teardown, the muxer gets a second release attempt
            // here, with its own errors logged.
            if (muxer != null)
            {
                try
                {
                    muxer.release();
                } catch (Throwable m)
                {
                    Logger.error("RP-RT-Engine","Error releasing muxer=" + m.getMessage());
                }
                muxer = null;
            }
            // Cleared in finally so later constructors stop waiting even when the teardown failed.
            releasing = false;
        }
    }
}
