package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * The sound of a video item used as a story's music (segment type 2): duration ms of it,
 * trackOffset ms in.
 */
public class AudioSegment extends Segment {

    public AudioSegment(MediaItem item, long trackOffset, long duration) {
        super(2, item.getAssetUrl(), trackOffset, duration, duration, 0, item, null, trackOffset);
    }
}
