/*
 * Decodes one audio track's sections with MediaCodec on a background thread and hands each decoded
 * PCM chunk to a frame listener and an optional encoder sink. After each chunk the decoder pauses
 * until onPosition reports that the chunk was consumed. openSource must run first to build the
 * extractor and codec at the section start. startDecoding then repeats decodeAudio, reopening the
 * source at growing timeline offsets for regular audio, and requestStop with waitForStop ends it.
 * Threads share state under stateLock, the consumed handshake under outputLock, and the finished
 * flag; static helpers measure source duration, count samples and join compressed files into
 * MPEG-4.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Build;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;

import audio.playback.PositionListener;
import logging.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class is responsible for providing audio data, and
 * queuing it to Audio Sink.
 */
public class AudioExtractor implements PositionListener {

    /**
     * Retrieving is set when startDecoding begins, Playing once a non-empty decoded chunk appears,
     * and Stopped when decodeAudio ends a pass or the decoder thread fails.
     */
    public enum State {
        Retrieving,
        Stopped,
        Playing
    }

    /**
     * Guards the consumed handshake: the decoder thread waits on it after each chunk and
     * onPosition notifies it.
     */
    private final Object outputLock = new Object();
    /**
     * Guards state and is notified whenever state becomes Stopped, which is what waitForStop waits
     * for.
     */
    private final Object stateLock = new Object();
    protected MediaExtractor extractor;
    protected int sampleRate;
    protected int channelCount;
    protected AudioTrack audioTrack;

    /**
     * Set by requestStop and at the end of every decodeAudio pass, checked at the top of each
     * decode iteration, and reset to false before each new pass.
     */
    protected Boolean finished = false;
    State state = State.Retrieving;
    protected MediaCodec codec;
    /**
     * Holds the index from the latest dequeueInputBuffer; queueInputBuffer reads it from here.
     */
    protected int inputBufferIndex;
    protected int inputBufferCounter;
    private Thread decoderThread;
    /**
     * Chosen once per startDecoding from the extension of the section at time 0; it stays false
     * until then.
     */
    private boolean useSeekTo;
    private VisualExtractor.FrameListener listener;
    /**
     * Stored by setPosition and read by hasSectionAtPosition, which divides it by 1000.
     */
    private volatile long position;
    private AudioEncoder audioSink;
    /**
     * Set true by onPosition, checked after each wait in decodeAudio and reset to false for the
     * next chunk.
     */
    private volatile boolean consumed;

    /**
     * Starting in Stopped lets waitForStop return at once if decoding never starts.
     */
    public AudioExtractor(VisualExtractor.FrameListener frameListener, AudioTrack audioTrack) {
        synchronized (stateLock) {
            state = State.Stopped;
        }
        this.listener = frameListener;
        this.audioTrack = audioTrack;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 if none
     * does; with a video track at 0 and audio at 1 it returns 1.
     */
    private static int findAudioTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int ii = 0; ii < trackCount; ++ii) {
            MediaFormat format = extractor.getTrackFormat(ii);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return ii;
            }
        }
        return -1;
    }

    /**
     * Reads the duration metadata, in milliseconds, from a file, asset or http stream section. Any
     * failure, including a missing duration that makes parseInt throw, is logged and yields -1.
     * The retriever is released in finally on every path.
     */
    public static int getSourceLength(TrackSection section, Activity activity) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();

            TrackSection.SourceType s = section.getSourceType();
            if (s == TrackSection.SourceType.file) {

                retriever.setDataSource(section.getFilePath());
            } else if (s == TrackSection.SourceType.asset) {
                // load the asset

                AssetManager assets = activity.getAssets();
                try {
                    AssetFileDescriptor fileDescriptor = assets.openFd(section.getAssetPath());
                    retriever.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(), fileDescriptor.getLength());

                    fileDescriptor.close();
                } catch (IOException ioex) {
                    // This RuntimeException is caught by the outer catch of Throwable, so the
                    // caller still gets -1.
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }

            } else if (s == TrackSection.SourceType.httpStream) {
                retriever.setDataSource(section.getSource().toString(), new HashMap<String, String>());
            } else {
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }

            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Returning here still runs the finally block that releases the retriever.
            return Integer.parseInt(dur);
        } catch (Throwable t) {
            t.printStackTrace();
            Logger.error("RP-RT-Engine", "AudioXtract Cannot determine audio source length!");
        } finally {

            if (retriever != null) {
                try {
                    // The catch is needed because release is declared to throw IOException.
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        return -1;
    }

    private void notifyFrame(long time, VisualExtractor.OutputStatus status) {
        if (listener != null) {
            // The data argument is null; decoded bytes reach only the sink, and the listener gets
            // just the time and status.
            listener.onFrame(this, time, status, null);
        }
    }

    /**
     * For flac files seekTo is not used; the extractor is advanced
     * sample by sample instead.
     */
    private static boolean isNotFlac(String ext) {
        // The comparison is exact and case-sensitive, so "FLAC" or a null extension returns true
        // and uses seekTo.
        return !"flac".equals(ext); // true - use seek
    }

    // Call this instead of extractor.seekTo()
    private void seekExtractor(MediaExtractor extractor, long seek) {
        // SEEK_TO_CLOSEST_SYNC may land on a sync sample before the target. The other branch only
        // moves forward until a sample time reaches the target or -1 marks the end. With samples
        // at 0, 26000 and 52000 µs, a target of 30000 stops at 52000, and an earlier target leaves
        // the position unchanged.
        if (useSeekTo) {
            extractor.seekTo(seek, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        } else {
            long sampleT = extractor.getSampleTime();
            while (sampleT != -1 && sampleT < seek) {
                extractor.advance();
                sampleT = extractor.getSampleTime();
            }
        }
    }

    /**
     * Selects track 0 whatever its type and counts only the advance calls that report more data,
     * so the first sample is not counted. Any exception gives -1, and the extractor is released
     * either way.
     */
    public static int countFrames(String fileName) {
        MediaExtractor extractor = new MediaExtractor();
        int frameCount;
        try {
            extractor.setDataSource(fileName);
            int trackIndex = 0;

            extractor.selectTrack(trackIndex);
            frameCount = 0;
            while (extractor.advance()) {
                frameCount++;
            }
        } catch (Throwable t) {
            frameCount = -1;
        }
        extractor.release();
        return frameCount;
    }

    /**
     * Joins the audio tracks of the input files into one MPEG-4 file by copying compressed samples
     * without decoding. The output track takes its format from the first usable file. Each later
     * file's timestamps are shifted by the sum of earlier files' last sample times.
     */
    public static void mergeAudioFiles(String toPath,
                                       ArrayList<String> inputFiles) {
        MediaMuxer muxer = null;
        MediaExtractor extractor = null;

        try {
            muxer = new MediaMuxer(toPath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);


            // Every sample is read into this fixed 1024-byte heap buffer and written to the muxer
            // from it.
            ByteBuffer inputBuf = ByteBuffer.allocate(1024);

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int trackIndex = -1;
            int outputTrackId = -1;
            long firstPTS = 0;

            for (int ff = 0; ff < inputFiles.size(); ff++) {
                // Files whose count is below 1, such as empty, one-sample or unreadable files
                // giving -1, are skipped entirely.
                int frameToDiscard = countFrames(inputFiles.get(ff));
                if (frameToDiscard < 1) {
                    // skip discarded audio file
                    continue;
                }

                extractor = new MediaExtractor();
                extractor.setDataSource(inputFiles.get(ff));
                trackIndex = findAudioTrack(extractor);
                if (trackIndex < 0) {
                    throw new RuntimeException("Cannot find audio track in given file");
                }

                extractor.selectTrack(trackIndex);

                // addTrack must come before start, so the muxer is started once, on the first file
                // that has an audio track.
                if (outputTrackId < 0) {
                    MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
                    outputTrackId = muxer.addTrack(inputFormat);
                    muxer.start(); // the muxer is started once the first track format is known
                }

                int sampleIndex = 0;
                boolean advanced = true;
                long lastPTS = 0;
                while (advanced) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = extractor.readSampleData(inputBuf, 0);
                    if (bufferInfo.size < 0) {
                        advanced = false;
                        bufferInfo.size = 0;
                        // At the end of a file, its last sample time is added to the running
                        // offset. If the first file ends at 980000 µs, the next file's samples are
                        // written 980000 µs later than their own times.
                        firstPTS += lastPTS;
                    } else {


                        lastPTS = extractor.getSampleTime();
                        bufferInfo.presentationTimeUs = firstPTS + extractor.getSampleTime();
                        bufferInfo.flags = extractor.getSampleFlags();
                        extractor.getSampleTrackIndex();

                        // Non-final files write samples while the index stays below their
                        // countFrames result; a file of five samples counted as 4 writes indices 0
                        // to 3. The last file writes every sample.
                        if (sampleIndex < frameToDiscard || ff == inputFiles.size() - 1) {

                            muxer.writeSampleData(outputTrackId,
                                    inputBuf, bufferInfo);
                        }

                        extractor.advance();

                        sampleIndex++;
                    }
                }
                // Nulling the reference stops the finally block from releasing this extractor a
                // second time.
                extractor.release();
                extractor = null;
            }
        } catch (IOException iox) {
            Logger.error("RP-RT-Engine", "Error merging compressed audio: " + iox);
            iox.printStackTrace();

        } finally {

            if (extractor != null) {
                extractor.release();
            }
            if (muxer != null) {
                muxer.stop();
                muxer.release();
            }
        }
    }

    /**
     * Decodes the current source and passes the output to the listener and the audio sink.
     *
     * @param currentTimeMs Time offset from the start of whole timeline.
     * @return true if finished the end of the file reached.
     */
    private boolean decodeAudio(long currentTimeMs) {

        int inputBufIndex;
        boolean isEOF = false;

        // Before Lollipop, the buffer arrays are fetched once; the output array is refetched on
        // INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = null;  // < 21 API
        ByteBuffer codecOutputBuffers[] = null; // < 21 API
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            codecInputBuffers = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
        }

        // The section's start time converts codec timestamps, which are source times, into
        // timeline times below.
        AudioTrackSection section = audioTrack.getSectionAt(currentTimeMs);

        int loopCounter = 0;
        boolean isOutputEOF = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // loopCounter resets whenever output has data, so 50 straight iterations without data end
        // the pass. Each iteration waits up to 2000 µs on input and 2000 µs on output, so roughly
        // 200 ms of silence from the codec.
        while (!isOutputEOF && loopCounter < 50) {

            // Lets requestStop end the pass between codec operations.
            if (finished) {
                break;
            }

            loopCounter++;

            if (!isEOF) {
                // Once end of stream has been queued, no more input buffers are requested and only
                // output is drained.
                inputBufIndex = codec.dequeueInputBuffer(2000);
                this.inputBufferIndex = inputBufIndex; // cache in object
                inputBufferCounter++;

                if (inputBufIndex >= 0) {

                    ByteBuffer dstBuf = null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        dstBuf = codecInputBuffers[inputBufIndex];
                    } else {
                        dstBuf = codec.getInputBuffer(inputBufIndex);
                    }

                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    long presentationTimeUs = 0;
                    // At the end of the source an empty buffer goes in with END_OF_STREAM, so the
                    // codec drains and later flags output EOS.
                    if (sampleSize < 0) {
                        sampleSize = 0;
                        Logger.debug("RP-RT-Engine", "AudioXtract saw input EOS.");
                        isEOF = true;
                    } else {
                        presentationTimeUs = extractor.getSampleTime();
                    }

                    int bufFlags = 0;
                    if (isEOF) {
                        bufFlags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    }
                    int offset = 0;
                    codec.queueInputBuffer(inputBufferIndex, offset, sampleSize,
                            presentationTimeUs, bufFlags);

                    if (isEOF == false) {
                        extractor.advance();
                    }
                } else {
                    Logger.warn("RP-RT-Engine", "AudioXtract Error, cannot get input buffers! inputBufIndex " + inputBufIndex);
                }

            }

            int outputBufIndex = codec.dequeueOutputBuffer(info, 2000);

            // A buffer carrying the EOS flag is not forwarded even if it holds data.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Logger.debug("RP-RT-Engine", "AudioXtract saw output EOS.");
                isOutputEOF = true;
            }

            if (outputBufIndex >= 0 && !isOutputEOF) {


                if (info.size > 0) {
                    loopCounter = 0;
                }

                ByteBuffer buf = null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    buf = codecOutputBuffers[outputBufIndex];
                } else {
                    buf = codec.getOutputBuffer(outputBufIndex);
                }

                // The bytes are copied out because the codec buffer goes back to the codec through
                // releaseOutputBuffer below.
                final byte[] chunk = new byte[info.size];
                buf.get(chunk); // Read the buffer all at once
                buf.clear(); // Reset the buffer before it goes back to the codec




                // Worked time: presentationTimeUs 10500000 from a seek to a section start of 10000
                // ms, with currentTimeMs 30000, gives 10500000 + 30000000 − 10000000 = 30500000 µs
                // on the timeline.
                if (chunk.length > 0) {

                    synchronized (stateLock) {
                        state = State.Playing;
                    }

                    // Output time relative to the start of the timeline, in microseconds.
                    long dataOut = info.presentationTimeUs + currentTimeMs * 1000 - section.getStartTime() * 1000;

                    // The wait releases outputLock, so onPosition on another thread can set
                    // consumed and wake this thread within 5 seconds.
                    synchronized (outputLock) {
                        notifyFrame(dataOut, VisualExtractor.OutputStatus.newFrame);

                        // Wait up to 5sec for data to be consumed
                        try {
                            outputLock.wait(5000);
                        } catch (InterruptedException iex) {
                            // requestStop interrupts this thread, and the break leaves the loop so
                            // the codec is released below.
                            break; // Stop requested
                        }


                        // A timeout while not stopping throws out of decodeAudio; the thread's
                        // catch then sets Stopped. A timeout after a stop request just ends the
                        // loop.
                        if (!consumed) {
                            if (!finished) {
                                Logger.error("RP-RT-Engine", "Audio Output NOT consumed with Original Timestamp: " + info.presentationTimeUs);
                                throw new RuntimeException("Waiting for output consumed timeout!");
                            } else {
                                break;
                            }
                        }

                        consumed = false;
                    }

                    if (audioSink != null) {
                        // The volume is looked up in milliseconds as the codec time plus the
                        // offset: 500000 µs with offset 30000 gives 30500 ms.
                        int sampleMS = (int) ((info.presentationTimeUs / 1000 + currentTimeMs));
                        audioSink.queueAudio(chunk, dataOut, section.getVolumeAt(sampleMS));
                    }

                }

                // Returns the buffer to the codec without rendering, since the codec has no output
                // surface.
                codec.releaseOutputBuffer(outputBufIndex, false);

            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    codecOutputBuffers = codec.getOutputBuffers();
                }
                Logger.debug("RP-RT-Engine", "output buffers have changed.");
            } else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat oformat = codec.getOutputFormat();
                Logger.debug("RP-RT-Engine", "output format has changed to " + oformat);
            } else {
                Logger.debug("RP-RT-Engine", "dequeueOutputBuffer returned " + outputBufIndex);
            }
        }

        Logger.debug("RP-RT-Engine", "AudioXtract stopping...");

                /* Stop and release codec */
        releaseCodec();


        // Waking stateLock waiters lets waitForStop return true.
        synchronized (stateLock) {
            state = State.Stopped;
            stateLock.notifyAll();
        }

        finished = true;

        Logger.debug("RP-RT-Engine", "AudioXtract Stop completed");
        // Returns true only when output EOS was seen; a stop, an interrupt or the idle limit
        // return false, and startDecoding then ends its repeat loop.
        return isOutputEOF;
    }

    public int getChannelCount() {
        return channelCount;
    }

    /**
     * Builds the extractor from the section at the given time, from a file or an asset; http
     * streams reach the unknown-type branch. It then creates the decoder from the track's MIME
     * type, reads the sample rate and channel count over the defaults, selects the track and seeks
     * to the section start. Any exception while setting up the source becomes one generic
     * RuntimeException.
     */
    public void openSource(long time, Activity activity) throws IOException {

        extractor = new MediaExtractor();

        // Set defaults
        sampleRate = 44100;
        channelCount = 2;

        TrackSection section;

        try {

            // A null section fails with a NullPointerException on the next line, which the catch
            // turns into the generic RuntimeException.
            section = audioTrack.getSectionAt(time);


            if (section.getSourceType() == TrackSection.SourceType.file) {
                extractor.setDataSource(section.getFilePath());
            } else if (section.getSourceType() == TrackSection.SourceType.asset) {
                // load the asset

                AssetManager assets = activity.getAssets();
                try {
                    AssetFileDescriptor fileDescriptor = assets.openFd(section.getAssetPath());
                    extractor.setDataSource(fileDescriptor.getFileDescriptor(),
                            fileDescriptor.getStartOffset(), fileDescriptor.getLength());

                    fileDescriptor.close();
                } catch (IOException ioex) {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }

            } else {
                throw new RuntimeException("AudioTrackSection source type unknown!");
            }


        } catch (Exception ex) {
            throw new RuntimeException("Cannot load data from the source!");
        }

        int trackIndex = findAudioTrack(extractor);
        MediaFormat format = extractor.getTrackFormat(trackIndex);

        String mime = format.getString(MediaFormat.KEY_MIME);

                /* Create decoder */
        codec = MediaCodec.createDecoderByType(mime);
        // Configured with no surface, no crypto and flags 0, which makes a decoder that writes
        // into byte buffers.
        codec.configure(format, null, null, 0);
        codec.start();

        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        Logger.debug("RP-RT-Engine", "AudioXtract mime " + mime);
        Logger.debug("RP-RT-Engine", "AudioXtract sampleRate " + sampleRate);
        Logger.debug("RP-RT-Engine", "AudioXtract numChannels " + channelCount);

        // The track is selected before the seek so that seeking and sample reads apply to it.
        extractor.selectTrack(trackIndex);

        Logger.debug("RP-RT-Engine", "AudioXtract startSeekToRequested " + section.getStartTime());

        // The section start is in milliseconds and the extractor works in microseconds: 10000 ms
        // becomes 10000000 µs.
        seekExtractor(extractor, section.getStartTime() * 1000);

        Logger.debug("RP-RT-Engine", "AudioXtract startSeekToObtained " + extractor.getSampleTime());
    }

    /**
     * Expects openSource to have run, since the first pass uses the codec and extractor it made.
     * Each pass moves the timeline offset on by the source length in milliseconds, so a 60000 ms
     * source plays at offsets 0, 60000, 120000. Passes repeat only while a pass reached EOS and
     * the track type is RegularAudio.
     */
    public void startDecoding(final Activity activity) {

        synchronized (stateLock) {
            state = State.Retrieving;
        }

        inputBufferCounter = 0;

        decoderThread = new Thread("AudioDecoder Loop") {
            @Override
            public void run() {
                try {

                    // If time offset is greater than 0, the audio file could be
                    // repeated many times in order to cover the timeline.
                    TrackSection section = audioTrack.getSectionAt(0);
                    long audioTimeLineOffset = 0; // Current time offset of current track.

                    long sourceLength = getSourceLength(section, activity);
                    Logger.info("RP-RT-Engine", "Audio source length = " + sourceLength);
                    useSeekTo = isNotFlac(section.getSource().getExtension());
                    boolean hasNextIteration = true;
                    while (hasNextIteration) {

                        // We want to repeat audio track in order to cover the whole timeline.

                        finished = false;
                        boolean hasFinishedDecoding = decodeAudio(audioTimeLineOffset);
                        audioTimeLineOffset += sourceLength;

                        hasNextIteration = hasFinishedDecoding && audioTrack.getType() == AudioTrack.AudioTrackType.RegularAudio;
                        if (hasNextIteration) {
                            // decodeAudio released the previous codec, so reopening builds a new
                            // extractor and codec seeked to the section start for this offset.
                            openSource(audioTimeLineOffset, activity); // Reopen the stream at specific offset.
                        } else {
                            Logger.debug("RP-RT-Engine", "Finished audio extraction. Closing audio stream.");
                            finished = true;

                            if (audioSink != null) {
                                // With no further pass, the sink is asked to stop its audio.
                                audioSink.requestStopAudio();
                            }
                        }

                        Logger.debug("RP-RT-Engine", "AudioXtract Audio track finished. Will loop again=" + hasNextIteration + " Time offset for next playback=" + audioTimeLineOffset);


                    }

                } catch (Throwable tx) {
                    // Any failure, including the consumption timeout, ends in Stopped with
                    // notifyAll so waitForStop callers are woken.
                    tx.printStackTrace();
                    synchronized (stateLock) {
                        state = AudioExtractor.State.Stopped;
                        stateLock.notifyAll();
                    }
                }

            }
        };
        decoderThread.start();
    }

    /**
     * The sink is optional; while it is null, decoded chunks reach only the listener's timestamp
     * notice.
     */
    public void setAudioSink(AudioEncoder audioTrack) {
        this.audioSink = audioTrack;
    }

    /**
     * The timestamp is ignored; any call marks the pending chunk consumed and wakes the decoder
     * thread waiting on outputLock.
     */
    @Override
    public void onPosition(long timeStamp) {
        synchronized (outputLock) {
            consumed = true;
            outputLock.notifyAll();
        }
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Equal values return early. position keeps the value as passed, and the later division
     * changes only the local parameter.
     */
    public void setPosition(long msOffset) {
        if (msOffset == position) {
            return;
        }

        position = msOffset;
        msOffset /= 1000; // Convert to milliseconds.
    }

    public boolean isPlaying() {
        synchronized (stateLock) {
            return state == State.Playing;
        }
    }

    /**
     * The null check makes repeat calls harmless, and stop precedes release as MediaCodec
     * requires.
     */
    public void releaseCodec() {
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
    }

    /**
     * A value of zero or less waits with no limit. A positive value waits once for up to that many
     * milliseconds and returns false if still not Stopped. It returns true at once when already
     * Stopped and false on interrupt.
     */
    public boolean waitForStop(long milliseconds) {

        synchronized (stateLock) {

            while (state != State.Stopped) {
                try {
                    if (milliseconds <= 0) {
                        stateLock.wait();
                    } else {
                        stateLock.wait(milliseconds);
                        if (state != State.Stopped) {
                            Logger.warn("RP-RT-Engine", "AudioXtract Waiting for stop elapsed allowed acceptable period");
                            return false;
                        }
                    }
                } catch (InterruptedException iex) {
                    Logger.warn("RP-RT-Engine", "AudioXtract Waiting for stop interrupted.");
                    return false;
                }
            }
        }

        return true;
    }

    public boolean hasSectionAtPosition() {
        // For example, a stored position of 30000000 looks up the section at 30000.
        return audioTrack.getSectionAt(position / 1000) != null;
    }

    /**
     * The interrupt wakes a decoder blocked in outputLock.wait, and the flag is seen at the top of
     * its next loop iteration.
     */
    public void requestStop() {
        Logger.debug("RP-RT-Engine", "AudioXtract Stop requested");

        if (decoderThread != null) {
            decoderThread.interrupt();
        }

        finished = true;
    }

}
