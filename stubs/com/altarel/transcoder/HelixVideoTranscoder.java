/*
 * Stand-in for the RealTimes SDK's video transcoder (com.altarel.transcoder, a native codec library
 * that can't be had). Only the output profile the composition engine reads is here: its frame size
 * and bit rate.
 */
package com.altarel.transcoder;

public class HelixVideoTranscoder {

    public enum Profile {
        ENHANCED(1280, 720, 4_000_000);

        private final int width;
        private final int height;
        private final int bitRate;

        Profile(int width, int height, int bitRate) {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getBitRate() {
            return bitRate;
        }
    }

    /**
     * Transcodes range of source into target at profile. The native codec can't be had: the
     * stand-in transcodes nothing and says so, so the source is used as it is.
     */
    public State transcode(String source, String target, Profile profile, TimeRange range) {
        return State.STATE_FINISHED_NO_TRANSCODING_NEEDED;
    }

    public void cancel() {
    }

    /** Where a transcode ended (the asset cache reads whether anything was transcoded). */
    public enum State {
        STATE_FAILED,
        STATE_FINISHED,
        STATE_FINISHED_NO_TRANSCODING_NEEDED
    }

    /** A part of a clip, in ms. */
    public static class TimeRange {

        private final long start;
        private final long end;

        public TimeRange(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        @Override
        public String toString() {
            return start + "-" + end;
        }
    }
}
