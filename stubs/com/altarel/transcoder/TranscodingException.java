/*
 * Stand-in for the RealTimes SDK's transcoder error (com.altarel.transcoder, a native codec library
 * that can't be had): the state the transcode ended in.
 */
package com.altarel.transcoder;

public class TranscodingException extends Exception {

    private final HelixVideoTranscoder.State state;

    public TranscodingException(HelixVideoTranscoder.State state) {
        super("Transcoding ended in " + state);
        this.state = state;
    }

    public HelixVideoTranscoder.State getState() {
        return state;
    }
}
