// Stand-in for the IMG.LY SDK's VideoSource (outside code): reads a video's size and duration
// with MediaMetadataRetriever; its decoder (a device) is a plain MediaExtractor/MediaCodec pair
// that the video texture's thread pulls frames from onto its surface.
package ly.img.android.pesdk.backend.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;

import ly.img.android.BitmapUtils;
import ly.img.android.pesdk.backend.model.ImageSize;

public class VideoSource {
    private final Uri uri;
    private boolean read;
    private boolean supported;
    private ImageSize size = ImageSize.ZERO;
    private long durationInMicroseconds = -1;
    private int rotation = 0;
    private int bitRate = -1;
    private int frameRate = -1;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    private Surface surface;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private boolean inputAvailable = true;
    private boolean outputAvailable = true;
    private long lastFramePresentationTimeInMicroseconds = -1;

    private VideoSource(Uri uri) {
        this.uri = uri;
    }

    public static VideoSource create(Uri uri) {
        return new VideoSource(uri);
    }

    public Uri getUri() {
        return uri;
    }

    private synchronized void readInfo() {
        if (read) {
            return;
        }
        read = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(BitmapUtils.getAppContext(), uri);
            String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            supported = "yes".equals(hasVideo);
            if (width != null && height != null) {
                size = new ImageSize(Integer.parseInt(width), Integer.parseInt(height));
            }
            if (duration != null) {
                durationInMicroseconds = Long.parseLong(duration) * 1000L;
            }
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String bitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String frames = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            if (rotation != null) {
                this.rotation = Integer.parseInt(rotation);
            }
            if (bitRate != null) {
                this.bitRate = Integer.parseInt(bitRate);
            }
            if (frames != null && durationInMicroseconds > 0) {
                frameRate = Math.round(Long.parseLong(frames) * 1000000f / durationInMicroseconds);
            }
        } catch (RuntimeException e) {
            supported = false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isSupportedVideoContainer() {
        readInfo();
        return supported;
    }

    public ImageSize getSize() {
        readInfo();
        return size;
    }

    public long getDurationInMicroseconds() {
        readInfo();
        return durationInMicroseconds;
    }

    /** @return the clockwise rotation in degrees the video is shown with */
    public int getRotation() {
        readInfo();
        return rotation;
    }

    /** @return the bits per second, or -1 if the file doesn't tell */
    public int getBitRate() {
        readInfo();
        return bitRate;
    }

    /** @return the frames per second, or -1 if the file doesn't tell */
    public int getFrameRate() {
        readInfo();
        return frameRate;
    }

    public int getWidth() {
        return getSize().getWidth();
    }

    public int getHeight() {
        return getSize().getHeight();
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public Surface getSurface() {
        return surface;
    }

    /** @return true if the source holds a video to decode */
    public boolean isDecoderRunning() {
        return isSupportedVideoContainer();
    }

    public MediaCodec getCurrentDecoder() {
        return decoder;
    }

    /**
     * Starts a decoder of the video track that draws its frames onto surface.
     */
    public synchronized MediaCodec initDecoder(Surface surface) {
        this.surface = surface;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(BitmapUtils.getAppContext(), uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    decoder = MediaCodec.createDecoderByType(mime);
                    decoder.configure(format, surface, null, 0);
                    decoder.start();
                    break;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        inputAvailable = true;
        outputAvailable = true;
        return decoder;
    }

    /**
     * Feeds the codec the next sample of the video track.
     * @return the size of the sample, 1 while the codec has no free input buffer, 0 at the end of the track
     */
    public int queueInput(MediaCodec codec) {
        int index = codec.dequeueInputBuffer(1000);
        if (index < 0) {
            return 1;
        }
        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
        if (size < 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
        extractor.advance();
        return size;
    }

    public boolean getInputAvailable() {
        return inputAvailable;
    }

    public void setInputAvailable(boolean inputAvailable) {
        this.inputAvailable = inputAvailable;
    }

    public boolean getOutputAvailable() {
        return outputAvailable;
    }

    public void setOutputAvailable(boolean outputAvailable) {
        this.outputAvailable = outputAvailable;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    public void setLastFramePresentationTimeInMicroseconds(long time) {
        lastFramePresentationTimeInMicroseconds = time;
    }

    /** Moves the decoding to the (sync) sample at or before timeInMicroseconds. */
    public synchronized void seekTo(long timeInMicroseconds, int mode) {
        if (extractor != null) {
            extractor.seekTo(timeInMicroseconds, mode);
        }
        if (decoder != null) {
            decoder.flush();
        }
        inputAvailable = true;
        outputAvailable = true;
    }

    /** Frames are pulled by the texture's thread: nothing plays on its own. */
    public void play() {
    }

    public void pause() {
    }

    /** Drops the decoder that failed; the next pass starts a new one. */
    public synchronized void swapBrokenDecoder() {
        release();
    }

    public synchronized void release() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
