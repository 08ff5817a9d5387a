/*
 * Stand-in for the RealTimes SDK's media type transfer object (the SDK can't be had).
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.MediaType;

import java.io.Serializable;

public class MediaTypeProxy implements Serializable {
    private final MediaType mediaType;

    public MediaTypeProxy(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
