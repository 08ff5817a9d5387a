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
}
