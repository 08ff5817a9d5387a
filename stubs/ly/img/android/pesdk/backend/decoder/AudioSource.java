// Stand-in for the IMG.LY SDK's AudioSource (outside code): the sound track of a video that the
// video texture plays beside its frames. The sound output is a device and not rebuilt: nothing is
// heard; the source keeps the playback clock (the position it was sought to plus the time it has
// played since).
package ly.img.android.pesdk.backend.decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.IOException;

import ly.img.android.BitmapUtils;

public class AudioSource {
    private final boolean audio;
    private boolean playAsOutput;
    private boolean playing;
    private boolean released;
    private long positionInNanoseconds;
    private long playStartInNanoseconds;

    private AudioSource(boolean audio) {
        this.audio = audio;
    }

    /**
     * @return the sound track of the video
     * @throws IOException if the video can't be read
     */
    public static AudioSource create(VideoSource videoSource) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(BitmapUtils.getAppContext(), videoSource.getUri(), null);
            boolean audio = false;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                audio |= mime != null && mime.startsWith("audio/");
            }
            return new AudioSource(audio);
        } finally {
            extractor.release();
        }
    }

    public boolean hasAudio() {
        return audio;
    }

    /** Whether the sound goes out to the speaker. */
    public void setPlayAsOutput(boolean playAsOutput) {
        this.playAsOutput = playAsOutput;
    }

    public boolean isDecoderRunning() {
        return audio && !released;
    }

    public synchronized long getPlayTimeInNanoseconds() {
        return playing ? positionInNanoseconds + (SystemClock.elapsedRealtimeNanos() - playStartInNanoseconds)
                : positionInNanoseconds;
    }

    public synchronized void seekTo(long timeInMicroseconds, int mode) {
        positionInNanoseconds = timeInMicroseconds * 1000;
        playStartInNanoseconds = SystemClock.elapsedRealtimeNanos();
    }

    public synchronized void play() {
        if (!playing) {
            playing = true;
            playStartInNanoseconds = SystemClock.elapsedRealtimeNanos();
        }
    }

    public synchronized void pause() {
        positionInNanoseconds = getPlayTimeInNanoseconds();
        playing = false;
    }

    /** Hands the sound output its next buffer: none here, the time one buffer would play passes. */
    public void fillAudioTrackBuffer() {
        SystemClock.sleep(10);
    }

    public void release() {
        released = true;
    }
}
